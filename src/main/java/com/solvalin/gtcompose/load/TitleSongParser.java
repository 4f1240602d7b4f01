/*
 * Reads only the title, artist and instrument attributes of a song element from an XML stream.
 * parse resets the fields and runs the SAX reader with this handler. When startSong sees the first
 * song element, it throws ReadyException to stop the run, so the rest of the document is never
 * read. Callers must catch ReadyException and then read the getters. Any other failure is printed
 * and leaves the cleared values: null title and artist, and guitar.
 */
package com.solvalin.gtcompose.load;

import com.solvalin.gtcompose.tabs.Song;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TitleSongParser extends BaseHandler{
	private String _title = null;
	private String _artist = null;
	private int _instrument = Song.GUITAR;
	
	public TitleSongParser() {
		super();
	}

	// thrown once the song header has been read, to stop parsing early
	public class ReadyException extends RuntimeException {

		private static final long serialVersionUID = 8593081291853886698L;	
	}
	
	@Override
	protected void clearParsedData() {
		_title = null;
		_artist = null;
		_instrument = Song.GUITAR;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.compareTo("song") == 0) {
			startSong(attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
	}
	
	@Override
	public void parse(XMLReader xmlReader, InputStream inStream) {
		clearParsedData();
		if (xmlReader == null) return;
		if (inStream == null) return;
		try {
			xmlReader.setContentHandler(this);
			xmlReader.parse(new InputSource(inStream));
		} catch (ReadyException e) {
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			clearParsedData();
		} finally {
			try {
				inStream.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}//parse()
	
	private void startSong(Attributes attributes) {
		if (attributes == null) return;
		try {
			// A bass attribute of "1" or "true" (any case) selects bass; the instrument attribute,
			// read afterwards, overrides that only when it names one of the four known
			// instruments, so any other value keeps the earlier choice.
			_instrument = Song.GUITAR;
			int i = attributes.getIndex("", "bass");
			if (i >= 0) {
				String str = attributes.getValue(i);
				if (str != null) {
					if (isTrue(str)) _instrument = Song.BASS; 
				}
			}//if
			int ii = attributes.getIndex("", "instrument");
			if (ii >= 0) {
				String str = attributes.getValue(ii);
				if (str != null) {
					if (str.compareToIgnoreCase("ukulele") == 0) {
						_instrument = Song.UKULELE;
					} else if (str.compareToIgnoreCase("banjo") == 0){
						_instrument = Song.BANJO;
					} else if (str.compareToIgnoreCase("bass") == 0){
						_instrument = Song.BASS;
					} else if (str.compareToIgnoreCase("guitar") == 0){
						_instrument = Song.GUITAR;
					}
				}
			}
		} catch (Throwable e) {
		}
		
		try {
			int i = attributes.getIndex("", "title");
			if (i >= 0) {
				String str = attributes.getValue(i);
				// A title attribute that is present but yields no value falls back to "Song"; a
				// missing attribute leaves the title null.
				if (str == null) str = "Song";
				_title = str;
			}
		}catch (Throwable e) {
		}

		try {
			int i = attributes.getIndex("", "artist");
			if (i >= 0) {
				_artist = attributes.getValue(i);
				if (_artist == null) _artist = "";
			}
		}catch (Throwable e) {
		}
		
		// Thrown even when some attributes are missing, so only the first song element is ever
		// examined.
		throw new ReadyException();
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getArtist() {
		return _artist;
	}
	
	public int getInstrument() {
		return _instrument;
	}
	
	private boolean isTrue(String str) {
		if (str == null) return false;
		if (str.compareTo("1") == 0) return true;
		if (str.compareToIgnoreCase("true") == 0) return true;
		return false;
	}
}
