/*
 * Parses XML with a SAX XMLReader and passes its events to an ElementListener through XmlHandler.
 * Each parse creates a new reader with validation and external entities turned off, and DTD
 * references are replaced by an empty document, so no DTD is loaded. The handler stores the SAX
 * locator here during parsing, and locator() then returns the most recent one.
 */
package com.velmeria.util.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlParser {

	private Locator locator;
	
	/**
	 * Parse {@code xml}, reporting its elements to {@code listener}.
	 * @param xml to parse.
	 * @param listener to receive the parsed elements.
	 */
	public void parse(String xml, ElementListener listener) throws Exception {
		parse(new StringReader(xml), listener);
	}
	
	/**
	 * Parse {@code r}, reporting its elements to {@code listener}.
	 * @param r for XML to parse.
	 * @param listener to receive the parsed elements.
	 */
	public void parse(Reader r, ElementListener listener) throws Exception {
		parse(new InputSource(r), listener);
	}
	
	/**
	 * Parse {@code is}, reporting its elements to {@code listener}.
	 * @param is for XML to parse.
	 * @param listener to receive the parsed elements.
	 */
	public void parse(InputStream is, ElementListener listener) throws Exception {
		parse(new InputSource(is), listener);
	}
	
	private void parse(InputSource input, ElementListener listener) throws Exception {
		XMLReader reader = createReader();
		// A new handler for each parse gives each call its own listener stack and path.
		reader.setContentHandler(new XmlHandler(this, listener));
		
		try {
			reader.parse(input);
		}
		catch (SAXException e) {
			// XmlHandler wraps listener exceptions in SAXException, so unwrapping rethrows the
			// listener's original exception, while the parser's own errors stay SAXException.
			if (e.getException() != null)
				throw e.getException();
			else
				throw e;
		}
	}
	
	private XMLReader createReader() throws SAXException {
		XMLReader saxParser = XMLReaderFactory.createXMLReader();
		// With validation off, a DTD that is read is not enforced.
		saxParser.setFeature("http://xml.org/sax/features/validation", false);
		// Do not resolve external entities
		saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Nor load an external DTD, whatever its system ID ends in
		saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Any DTD still asked for is replaced by an empty document instead of being loaded
		saxParser.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Only system IDs ending in .dtd, in any letter case, get the empty document;
				// returning null lets the reader resolve any other entity in its default way.
				if (systemId.toLowerCase().endsWith(".dtd"))
					return new InputSource(
							new ByteArrayInputStream(("<?xml version='1.0' encoding='UTF-8'?>").getBytes(StandardCharsets.UTF_8))
							);
				else
					return null;
			}
		});
		
		return saxParser;
	}
	
	void setLocator(Locator locator) {
		// Called by XmlHandler when the reader supplies its locator during a parse.
		this.locator = locator;
	}
	
	public Locator locator() {
		// Null before any parse; it is not cleared afterwards, so it keeps the locator of the last
		// parse.
		return locator;
	}

}
