/*
 * A SAX content handler base that runs a parse and collects element text on request. parse clears
 * earlier results, attaches itself to the reader and parses the stream. On any failure it clears
 * the data again, and once both arguments are non-null it closes the stream in every case.
 * Subclasses override the callbacks and clearParsedData. Text from characters is buffered only
 * between readValue and stopReadValue, and getValue returns what was collected.
 */
package com.solvalin.gtcompose.load;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BaseHandler implements ContentHandler
{
	//ContentHandler
	
	//----------------------------------------------
	protected BaseHandler()
	{
		_value = new StringBuilder();
		_readValue = false;
	}
	
	//----------------------------------------------
	public void parse(XMLReader aReader,InputStream aStream)
	{
		// This runs before the null checks, so a null reader or stream still leaves the handler
		// holding no data from an earlier parse.
		clearParsedData();
		
		if (aReader==null)
			return;
		
		if (aStream==null)
			return;
		
		try
		{
			aReader.setContentHandler(this);
			aReader.parse(new InputSource(aStream));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			//Failed to parse
			clearParsedData();
		}
		finally
		{
			// The stream is closed even after a successful parse, so callers must not reuse it
			// afterwards.
			try { aStream.close(); } catch (Throwable e) {e.printStackTrace();};
		}
	}
	
	//----------------------------------------------
	protected void clearParsedData()
	{
		
	}
	
	//----------------------------------------------
	@Override
	public void setDocumentLocator(Locator locator)
	{
		
	}

	//----------------------------------------------
	@Override
	public void startDocument() throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void endDocument() throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Characters outside a readValue/stopReadValue window are dropped. A parser may deliver
		// one text node over several calls, so chunks are appended rather than replacing each
		// other.
		if (_readValue==false)
			return;
		
		if (ch==null)
			return;
		
		if (length<=0)
			return;
		
		_value.append(ch, start, length);
	}
	
	//----------------------------------------------
	@Override 
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
		
	}

	//----------------------------------------------
	@Override
	public void skippedEntity(String name) throws SAXException
	{
		
	}

	//----------------------------------------------
	//Value support
	
	//----------------------------------------------
	public void readValue()
	{
		// Starting a new read discards any text left from the previous value.
		_readValue=true;
		_value.delete(0,_value.length());
	}
	
	//----------------------------------------------
	public void stopReadValue()
	{
		// The collected text is kept, so getValue still returns it after reading stops.
		_readValue=false;
	}
	
	//----------------------------------------------
	public void clearValue()
	{
		_value.delete(0, _value.length());
	}
	
	//----------------------------------------------
	public String getValue()
	{
		if (_value==null)
			return null;

		return _value.toString();
	}
	
	//----------------------------------------------
	//Internal state
	protected StringBuilder _value;
	protected boolean _readValue;
};
