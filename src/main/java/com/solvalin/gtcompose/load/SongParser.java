package com.solvalin.gtcompose.load;

import com.solvalin.gtcompose.tabs.BaseNote;
import com.solvalin.gtcompose.tabs.Cvant;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads song XML with a state machine, one state per nesting level. An unexpected element is
 * ignored, but its children are still read as if they stood at the current level.
 */
public class SongParser extends BaseHandler 
{
	protected SongParser() 
	{
		super();
	}
	//-----------------------------------------
	//tags
	//-----------------------------------------
	//<song>
	//	<takt>
	//		<note> <cvant> string1..string6 </cvant> </note>
	//	</takt>
	//</song>
	
	//-----------------------------------------
	private static final int STATE_BASE=0;
	private static final int STATE_SONG=1;
	private static final int STATE_TAKT=2;
	private static final int STATE_NOTE=3;
	private static final int STATE_CVANT=4;

	//-----------------------------------------
	private Song _song=null;
	private Takt _takt=null;
	/**
	 * Counts notes in the current takt. Reset when a takt starts, advanced when a note ends.
	 */
	private int _noteIndex=0;
	/**
	 * Counts cvants in the current note. Reset when a note starts, advanced when a cvant ends.
	 */
	private int _cvantIndex=0;
	/**
	 * Duration of the current cvant. It is passed to every string value set inside that cvant.
	 */
	private int _time=Cvant.TIME_8;
	private int _state=STATE_BASE;
	
	//----------------------------------------------
	public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		//Call start by State
		if (_state==STATE_CVANT)
		{
			handleStartCVANT(uri,localName,qName,atts);
			return;
		}
		
		if (_state==STATE_NOTE)
		{
			handleStartNOTE(uri,localName,qName,atts);
			return;
		}
		
		if (_state==STATE_TAKT)
		{
			handleStartTAKT(uri,localName,qName,atts);
			return;
		}
		
		if (_state==STATE_SONG)
		{
			handleStartSONG(uri,localName,qName,atts);
			return;
		}
		
		if (_state==STATE_BASE)
		{
			handleStartBASE(uri,localName,qName,atts);
			return;
		}
		
	}

	//----------------------------------------------
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		//Call end by State
		if (_state==STATE_CVANT)
		{
			handleEndCVANT(uri,localName,qName);
			return;
		}
		
		if (_state==STATE_NOTE)
		{
			handleEndNOTE(uri,localName,qName);
			return;
		}
		
		if (_state==STATE_TAKT)
		{
			handleEndTAKT(uri,localName,qName);
			return;
		}
		
		if (_state==STATE_SONG)
		{
			handleEndSONG(uri,localName,qName);
			return;
		}
		
		if (_state==STATE_BASE)
		{
			handleEndBASE(uri,localName,qName);
			return;
		}
		
	}
	
	//----------------------------------------------
	public void handleStartBASE(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("song")==0)
		{
			startSong(atts);
			_state=STATE_SONG;
			
			return;
		}
	}

	//----------------------------------------------
	public void handleStartSONG(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("takt")==0)
		{
			startTakt(atts);
			_state=STATE_TAKT;
			
			return;
		}
	}
	
	//----------------------------------------------
	public void handleStartTAKT(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("note")==0)
		{
			startNote(atts);
			_state=STATE_NOTE;
			
			return;
		}
	}
	
	//----------------------------------------------
	public void handleStartNOTE(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("cvant")==0)
		{
			startCvant(atts);
			_state=STATE_CVANT;
			
			return;
		}
	}
	
	//----------------------------------------------
	public void handleStartCVANT(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("string1")==0)
		{
			// String numbers run from 1 to 6. Other string elements are ignored.
			addStringValue(1,atts);
			return;
		}
		
		if (localName.compareTo("string2")==0)
		{
			addStringValue(2,atts);
			return;
		}
		
		if (localName.compareTo("string3")==0)
		{
			addStringValue(3,atts);
			return;
		}
		
		if (localName.compareTo("string4")==0)
		{
			addStringValue(4,atts);
			return;
		}
		
		if (localName.compareTo("string5")==0)
		{
			addStringValue(5,atts);
			return;
		}
		
		if (localName.compareTo("string6")==0)
		{
			addStringValue(6,atts);
			return;
		}
	}
	
	//----------------------------------------------
	private void startSong(Attributes atts)
	{
		// A second song element replaces the song built so far.
		_song = new Song();
		
		// With no attributes the song keeps its constructor defaults, and not even the instrument
		// is set.
		if (atts==null)
			return;
		
		try
		{
			// Guitar unless told otherwise. The instrument attribute is read after bass, so it
			// wins. An unknown instrument name resets to guitar.
			_song.setInstrument(Song.GUITAR);
		
			int index=atts.getIndex("","bass");
			if (index>=0)
			{
				String attr=atts.getValue(index);
				if (attr!=null)
				{
					if (attr!=null && (isTrue(attr)))
					{
						_song.setInstrument(Song.BASS);
					}
				}
			}
			
			index=atts.getIndex("","instrument");
			if (index>=0)
			{
				String attr=atts.getValue(index);
				if (attr!=null)
				{
					if (attr.compareToIgnoreCase("bass")==0)
					{
						_song.setInstrument(Song.BASS);
					}
					else
					if (attr.compareToIgnoreCase("ukulele")==0)
					{
						_song.setInstrument(Song.UKULELE);
					}
					else
					if (attr.compareToIgnoreCase("banjo")==0)
					{
						_song.setInstrument(Song.BANJO);
					}
					else
					{
						_song.setInstrument(Song.GUITAR);
					}
				}
			}
			
			// Runs once the instrument is settled, so the tunning attribute read below is set
			// after it.
			_song.fixTuningToInstrumentIfNeeded();
		}
		catch (Throwable e) {}
		
		try
		{
			int index=atts.getIndex("","title");
			
			if (index>=0)
			{
				String attr=atts.getValue(index);
				
				if (attr==null)
				{
					// A title attribute with a null value becomes "Song". An absent title
					// attribute leaves the title untouched.
					attr="Song";
				}
								
				_song.setTitle(attr);
			}
		}
		catch (Throwable e) {}
		
		try
		{
			int index=atts.getIndex("","artist");
			
			if (index>=0)
			{
				String attr=atts.getValue(index);
				_song.setArtist(attr);
			}
		}
		catch (Throwable e) {}
		
		try
		{
			int index=atts.getIndex("","tabauthor");
			
			if (index>=0)
			{
				String attr=atts.getValue(index);
				_song.setTabAuthor(attr);
			}
		}
		catch (Throwable e) {}
		
		try
		{
			int index=atts.getIndex("","bpm");
			
			if (index>=0)
			{
				String attr=atts.getValue(index);
				// Unparsable values, or values outside 40..250, become 120. For example, "300"
				// gives 120 and "90.5" stays 90.5.
				double value=120.0;
				if (attr!=null)
				{
					try
					{
						value = Double.valueOf(attr);
					}
					catch (Throwable e) 
					{
						value=120.0;
					}
				}
				
				if (value<40 || value>250)
				{
					value = 120.0;
				}
				
				_song.setBPM(value);
			}
		}
		catch (Throwable e) {}
		
		try
		{
			int index=atts.getIndex("","tunning");
			
			if (index>=0)
			{
				String attr=atts.getValue(index);
				int value=getTunning(attr);
				
				_song.setTunning(value);
			}
		}
		catch (Throwable e) {}
		
		try
		{
			// Off unless the attribute passes isTrue.
			_song._dist=false;
			
			int index=atts.getIndex("","distortion");
			
			if (index>=0)
			{
				String attr=atts.getValue(index);
				if (attr!=null && (isTrue(attr)))
				{
					_song._dist=true;
				}
			}
		}
		catch (Throwable e) {}
	}

	//----------------------------------------------
	private boolean isTrue(String aValue)
	{
		// Accepts exactly "1", or "true" in any case. For example, "yes" and " 1" both give false.
		boolean result=false;
		
		if (aValue==null)
			return result;
		
		if (aValue.compareTo("1")==0)
			return true;
		
		if (aValue.compareToIgnoreCase("true")==0)
			return true;
		
		return result;
	}
	
	//----------------------------------------------
	private void startTakt(Attributes atts)
	{
		// Reset before the null check, so note counting restarts with every takt.
		_noteIndex=0;
		
		if (_song==null)
			return;
		
		boolean startRPT=false;
		boolean endRPT=false;
		// Missing or unrecognised metrics give 4/4.
		int metric=Takt.METRIC_44;
		
		if (atts!=null)
		{
			try
			{
				int index=atts.getIndex("","metrics");
				if (index>=0)
				{
					metric=getMetric(atts.getValue(index));
				}
			}
			catch (Throwable e) {}
		}
		
		try
		{
			if (atts!=null)
			{
				int index=atts.getIndex("","srpt");
				if (index>=0)
				{
					if (isTrue(atts.getValue(index)))
					{
						startRPT = true;
					}
				}
			}
			
			if (atts!=null)
			{
				int index=atts.getIndex("","erpt");
				if (index>=0)
				{
					if (isTrue(atts.getValue(index)))
					{
						endRPT = true;
					}
				}
			}
		}
		catch (Throwable e) {}
		
		
		_takt = new Takt(metric);
		if (startRPT)
			_takt.setStartRepeat(startRPT);
		if (endRPT)
			_takt.setEndRepeat(endRPT);
		// Takts are appended in document order.
		_song.addTakt(_takt);
	}

	//----------------------------------------------
	private void startNote(Attributes atts)
	{
		// A missing or unrecognised cvanttime gives TIME_8.
		int cvantTime=Cvant.TIME_8;
		_cvantIndex=0;
		
		if (_song==null)
			return;
		
		if (_takt==null)
			return;
		
		if (_noteIndex<0)
			return;
		
		BaseNote note;
		try
		{
			// If the takt has no note at this index, the note is skipped. Its cvants are skipped
			// too, because they look up the same index.
			note = _takt.getBaseNote(_noteIndex);
			if (note==null)
				return;
			
			if (atts!=null)
			{
				int index=atts.getIndex("","cvanttime");
				
				if (index>=0)
				{
					String attr=atts.getValue(index);
					cvantTime=getTime(attr);
				}
			}
		
			note.setCvantTime(cvantTime);
		}
		catch (Throwable e) {}
	}
	
	//----------------------------------------------
	private void startCvant(Attributes atts)
	{
		int cvantTime=Cvant.TIME_8;
		BaseNote note;
		
		if (_song==null)
			return;
		
		if (_takt==null)
			return;
		
		if (_cvantIndex<0)
			return;
		
		// Reset before any lookup, so a cvant that returns early does not pass on the previous
		// cvant's duration.
		_time=Cvant.TIME_8;
		
		try
		{
			note = _takt.getBaseNote(_noteIndex);
			if (note==null)
				return;
			
			Cvant cvant = note.getCvant(_cvantIndex);
			if (cvant==null)
				return;
			
			// Connected is explicitly cleared first. Tie, bends, vibrato, pm and slides are only
			// ever set true here, never cleared.
			cvant.setIsConnected(false);
			
			if (atts!=null)
			{
				int index=atts.getIndex("","cvanttime");
				
				if (index>=0)
				{
					String attr=atts.getValue(index);
					cvantTime=getTime(attr);
				}
				
				index=atts.getIndex("","connected");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null && (attr.compareTo("1")==0 || attr.compareToIgnoreCase("true")==0))
					{
						cvant.setIsConnected(true);
					}
				}
				
				index=atts.getIndex("","tie");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null && (attr.compareTo("1")==0 || attr.compareToIgnoreCase("true")==0))
					{
						cvant.setTie(true);
					}
				}
				
				index=atts.getIndex("","bendup");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null)
					{
						int value=0;
						try { value = Integer.valueOf(attr); } catch (Throwable e){value=0;};
						
						// Bends are capped at 2, and only positive values are applied. For
						// example, "5" becomes 2, while "-1" or "x" leaves the bend unset.
						if (value>2)
							value=2;
						
						if (value>0)
							cvant.setBendUp(value);
					}
				}
				
				index=atts.getIndex("","benddown");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null)
					{
						int value=0;
						try { value = Integer.valueOf(attr); } catch (Throwable e){value=0;};
						
						if (value>2)
							value=2;
						
						if (value>0)
							cvant.setBendDown(value);
					}
				}
				
				index=atts.getIndex("","vibrato");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null && (attr.compareTo("1")==0 || attr.compareToIgnoreCase("true")==0))
					{
						cvant.setVibrato(true);
					}
				}
				
				index=atts.getIndex("","pm");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null && (attr.compareTo("1")==0 || attr.compareToIgnoreCase("true")==0))
					{
						cvant.setPM(true);
					}
				}
				
				index=atts.getIndex("","slideup");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null)
					{
						int value=0;
						try { value = Integer.valueOf(attr); } catch (Throwable e){value=0;};
						
						// Slides have no upper cap. Zero, negative or non-numeric values leave the
						// slide unset.
						if (value>0)
							cvant.setSlideUp(value);
					}
				}
				
				index=atts.getIndex("","slidedown");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null)
					{
						int value=0;
						try { value = Integer.valueOf(attr); } catch (Throwable e){value=0;};
						
						if (value>0)
							cvant.setSlideDown(value);
					}
				}
			}
		
			// Applied even when atts is null, in which case the time is TIME_8.
			cvant.setTime(cvantTime);
			_time = cvantTime;
		}
		catch (Throwable e) {}
	}
	
	//----------------------------------------------
	private void addStringValue(int aString,Attributes atts)
	{
		// Stays -1 when pos is missing or non-numeric, and then no value is set. A pos of 0 is
		// accepted.
		int pos=-1;
		
		if (_song==null)
			return;
		
		if (_takt==null)
			return;
		
		if (_cvantIndex<0)
			return;
	
		try
		{  		
			BaseNote note = _takt.getBaseNote(_noteIndex);
			if (note==null)
				return;

			Cvant crnCvant = note.getCvant(_cvantIndex);
			if (crnCvant==null)
				return;
			
			if (atts!=null)
			{
				int index=atts.getIndex("","pos");
				if (index>=0)
				{
					String attr=atts.getValue(index);
					if (attr!=null)
					{
						try { pos = Integer.valueOf(attr); } catch (Throwable e){};
					}
				}
			}
			
			if (pos>=0)
			{
				// Uses the duration taken from the enclosing cvant.
				crnCvant.setValue(aString,pos,_time);
			}
		}
		catch (Throwable e) {}
	}
	
	
	//----------------------------------------------
	protected int getMetric(String aValue)
	{
		// Exact, case-sensitive match. Anything else, such as "3/4", gives 4/4.
		int result=Takt.METRIC_44;
		
		if (aValue==null)
			return result;
		
		if (aValue.compareTo("4_4")==0)
			return Takt.METRIC_44;

		if (aValue.compareTo("3_4")==0)
			return Takt.METRIC_34;
		
		if (aValue.compareTo("2_4")==0)
			return Takt.METRIC_24;
		
		if (aValue.compareTo("5_4")==0)
			return Takt.METRIC_54;
		
		if (aValue.compareTo("6_4")==0)
			return Takt.METRIC_64;
		
		if (aValue.compareTo("5_8")==0)
			return Takt.METRIC_58;
		
		if (aValue.compareTo("7_8")==0)
			return Takt.METRIC_78;
		
		if (aValue.compareTo("9_8")==0)
			return Takt.METRIC_98;
		
		if (aValue.compareTo("12_8")==0)
			return Takt.METRIC_128;
		
		return result;
	}

	//----------------------------------------------
	protected int getTime(String aValue)
	{
		// Exact, case-sensitive match. Anything else gives TIME_8.
		int result=Cvant.TIME_8;
		
		if (aValue==null)
			return result;
		
		if (aValue.compareTo("8")==0)
			return Cvant.TIME_8;
		
		if (aValue.compareTo("4")==0)
			return Cvant.TIME_4;
		
		if (aValue.compareTo("16")==0)
			return Cvant.TIME_16;
		
		if (aValue.compareTo("32")==0)
			return Cvant.TIME_32;
		
		if (aValue.compareTo("12")==0)
			return Cvant.TIME_t8;
		
		if (aValue.compareTo("24")==0)
			return Cvant.TIME_t16;
		
		//point time
		if (aValue.compareTo("8point")==0)
			return Cvant.TIME_8_TOCHKA;
	
		if (aValue.compareTo("16point")==0)
			return Cvant.TIME_16_TOCHKA;
	
		//tuplet time
		if (aValue.compareTo("tuplet5")==0)
			return Cvant.TIME_8_TUPLET_5;
		
		return result;
	}

	//----------------------------------------------
	public void handleEndBASE(String uri, String localName, String qName) 
	{
		
	}

	//----------------------------------------------
	public void handleEndSONG(String uri, String localName, String qName) 
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("song")==0)
		{
			_state=STATE_BASE;
			return;
		}
	}
	
	//----------------------------------------------
	public void handleEndTAKT(String uri, String localName, String qName) 
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("takt")==0)
		{
			_state=STATE_SONG;
			// Cleared so that nothing refers to a finished takt.
			_takt=null;
			return;
		}
	}
	
	//----------------------------------------------
	public void handleEndNOTE(String uri, String localName, String qName) 
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("note")==0)
		{
			_state=STATE_TAKT;
			// Advanced on close, so the next note reads the following index.
			_noteIndex++;
			return;
		}
	}
	
	//----------------------------------------------
	public void handleEndCVANT(String uri, String localName, String qName) 
	{
		if (localName==null)
			return;
		
		if (localName.compareTo("cvant")==0)
		{
			_state=STATE_NOTE;
			// Advanced on close, so the next cvant in the note reads the following index.
			_cvantIndex++;
			return;
		}
	}
	
	//----------------------------------------------
	public Song getSong() 
	{
		// Null if no song element was seen.
		return _song;
	}

	//----------------------------------------------
	public int getTunning(String aValue)
	{
		// Case-insensitive whole-string match, so the order of checks does not matter. Null or
		// unknown names give standard.
		int result=Song.TUNNING_STANDARD;
		
		if (aValue==null)
			return result;
		
		if (aValue.compareToIgnoreCase("standard")==0)
			return Song.TUNNING_STANDARD;

		if (aValue.compareToIgnoreCase("baritone")==0)
			return Song.TUNNING_BARITONE;
		
		if (aValue.compareToIgnoreCase("dropped_d")==0)
			return Song.TUNNING_DROPPED_D;
		
		if (aValue.compareToIgnoreCase("dropped_half_tone")==0)
			return Song.TUNNING_DOWN_HALF;
		
		if (aValue.compareToIgnoreCase("dropped_one_tone")==0)
			return Song.TUNNING_DOWN_ONE;
		
		if (aValue.compareToIgnoreCase("open_g")==0)
			return Song.TUNNING_OPEN_G;
		
		if (aValue.compareToIgnoreCase("open_d")==0)
			return Song.TUNNING_OPEN_D;
		
		if (aValue.compareToIgnoreCase("open_a")==0)
			return Song.TUNNING_OPEN_A;
		
		if (aValue.compareToIgnoreCase("open_e")==0)
			return Song.TUNNING_OPEN_E;
		
		if (aValue.compareToIgnoreCase("dropped_b")==0)
			return Song.TUNNING_DROPPED_B;
		
		if (aValue.compareToIgnoreCase("dropped_a")==0)
			return Song.TUNNING_DROPPED_A;
		
		if (aValue.compareToIgnoreCase("dropped_a_diez")==0)
			return Song.TUNNING_DROPPED_A_DIEZ;
		
		if (aValue.compareToIgnoreCase("dropped_dg")==0)
			return Song.TUNNING_DROPPED_DG;
		
		if (aValue.compareToIgnoreCase("dropped_c")==0)
			return Song.TUNNING_DROPPED_C;
		
		if (aValue.compareToIgnoreCase("standard_bass")==0)
			return Song.TUNNING_STANDARD_BASS;

		if (aValue.compareToIgnoreCase("dropped_d_bass")==0)
			return Song.TUNNING_DROPPED_D_BASS;

		if (aValue.compareToIgnoreCase("dropped_half_tone_bass")==0)
			return Song.TUNNING_DOWN_HALF_BASS;
		
		if (aValue.compareToIgnoreCase("standard_uke")==0)
			return Song.TUNNING_STANDARD_UKE;

		if (aValue.compareToIgnoreCase("baritone_uke")==0)
			return Song.TUNNING_BARITONE_UKE;

		if (aValue.compareToIgnoreCase("D_uke")==0)
			return Song.TUNNING_D_UKE;
		
		if (aValue.compareToIgnoreCase("banjo_open_g")==0)
			return Song.TUNNING_OPEN_G_BANJO;
		
		if (aValue.compareToIgnoreCase("banjo_double_c")==0)
			return Song.TUNNING_DOUBLE_C_BANJO;
		
		if (aValue.compareToIgnoreCase("open_c")==0)
			return Song.TUNNING_OPEN_C;
		
		if (aValue.compareToIgnoreCase("low_G_uke")==0)
			return Song.TUNNING_LOWG_UKE;

		if (aValue.compareToIgnoreCase("dabeab")==0)
			return Song.TUNNING_PORTO;
		
		if (aValue.compareToIgnoreCase("dadgad")==0)
			return Song.TUNNING_DADGAD;
		
		if (aValue.compareToIgnoreCase("dropped_c_diez")==0)
			return Song.TUNNING_DROPPED_C_DIEZ;
		
		return result;
	}

	//----------------------------------------------
	@Override
	protected void clearParsedData()
	{
		
	}

	
};
