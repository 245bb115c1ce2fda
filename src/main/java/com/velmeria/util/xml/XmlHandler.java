/*
 * Turns SAX callbacks into calls on a stack of ElementListeners and tracks the current element
 * path. On each start it asks the listener on top for the listener of the new element and pushes
 * it. On each end it pops that listener, tells it the element has ended and hands it to its parent
 * through listenedTo. Text goes to whichever listener is on top. Exceptions from listeners are
 * wrapped in SAXException so they pass through the parser, and XmlParser unwraps them.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

final class XmlHandler implements ContentHandler {

	private XmlParser parser;
	/**
	 * The root listener stays at the bottom, since each endElement pops exactly what its
	 * startElement pushed.
	 */
	private final Stack<ElementListener> listeners = new Stack<ElementListener>();
	private Path<String> path = null;
	
	XmlHandler(XmlParser parser, ElementListener listener) {
		this.parser = parser;
		listeners.add(listener);
	}
	
	///
	/// ContentHandler
	///
	
	public void setDocumentLocator(Locator locator) {
		parser.setLocator(locator);
	}

	public void startDocument() {
	}

	public void endDocument() {
	}

	public void startPrefixMapping(String prefix, String uri) {
	}

	public void endPrefixMapping(String prefix) {
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		try {
			path = new Path<String>(path, localName);
			
			ElementListener listener = listeners.peek();
			ElementListener next = listener.listenTo(path);
			listeners.push(next);
			
			Map<String, Attribute> attributes = new HashMap<String, Attribute>();
			for (int i = 0; i < atts.getLength(); ++i) {
				String name = atts.getLocalName(i);
				String value = atts.getValue(i);
				// The map is keyed by local name, so a later attribute whose local name matches an
				// earlier one, in another namespace, replaces it.
				attributes.put(name, new Attribute(name, value));
			}
			
			next.start(path, attributes);
		}
		catch (Exception e) {
			throw toSax(e);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			ElementListener listener = listeners.pop();
			// path moves to the parent only after end and listenedTo, so both still see the path
			// of the element that is ending.
			listener.end(path);
			ElementListener prev = listeners.peek();
			prev.listenedTo(path, listener);
			path = path.parent();
		}
		catch (Exception e) {
			throw toSax(e);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		ElementListener listener = listeners.peek();
		try {
			// SAX gives a length, but listeners receive an exclusive end index, so start 4 and
			// length 3 give end 7.
			listener.content(path, ch, start, start+length);
		}
		catch (Exception e) {
			throw toSax(e);
		}
	}
	
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	public void processingInstruction(String target, String data) {
	}

	public void skippedEntity(String name) {
	}

	private SAXException toSax(Exception e) {
		if (e instanceof SAXException)
			return (SAXException) e;
		else
			return new SAXException(e);
	}
	
}
