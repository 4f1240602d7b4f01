/*
 * Builds a namespace-aware SAX reader with external entity resolution turned off where supported.
 * It feeds the stream to SongParser and returns its song, or null if setup or parsing throws.
 */
package com.solvalin.gtcompose.load;

import com.solvalin.gtcompose.tabs.Song;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class SongLoader 
{
	//-----------------------------------
	public static Song parse(InputStream aStream)
	{
		Song resultSong=null;
		
		try
		{
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			saxPF.setNamespaceAware(true);
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			
			//Do not resolve external entities in song files
			try { xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Throwable e) {}
			// Each feature is set separately, so a reader that rejects one still gets the other.
			try { xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Throwable e) {}
			
			SongParser songParser = new SongParser();
			songParser.parse(xmlR,aStream);
			
			resultSong = songParser.getSong();
		}
		catch (Throwable e)
		{
			
		}
		
		return resultSong;		
	}
	
	
}
