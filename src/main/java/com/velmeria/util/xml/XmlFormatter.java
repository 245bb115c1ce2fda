/*
 * Writes XML again through an XmlPrintWriter, reading it from an XmlScanner or from an XmlTree,
 * and can put each start tag, and the closing tag of each parent, on its own line indented by
 * depth. The overloads that return a TextBuffer write into one shared buffer, which each call
 * clears first and then returns itself. A result must therefore be copied before the next call,
 * and one instance should not be shared between threads. Indenting is off with the no-argument
 * constructor, set by the boolean one, and on with the String one.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.TextBuffer;

import java.util.ArrayList;
import java.util.List;

public class XmlFormatter {

	private final TextBuffer buffer = new TextBuffer();
	private final XmlPrintWriter bufferWriter = new XmlPrintWriter(buffer);
	private final String indentation;
	private boolean shouldIndent;
	
	public XmlFormatter(boolean on) {
		this();
		setIndent(on);
	}
	
	public XmlFormatter() {
		indentation = "\t";
	}
	
	public XmlFormatter(String indent) {
		indentation = indent;
		setIndent(true);
	}
	
	public void setIndent(boolean on) {
		shouldIndent = on;
	}
	
	public TextBuffer formatDocument(XmlScanner source) throws SourceException {
		buffer.clear();
		formatDocument(source, bufferWriter);
		bufferWriter.flush();
		return buffer;
	}
	
	public void formatDocument(XmlScanner source, XmlPrintWriter dest) throws SourceException {
		dest.appendXmlHeader();
		// formatElement returns false when the scanner finds no start tag at this position, which
		// here means the document has no root element.
		if (!formatElement(source, 0, dest))
			throw new FormatException("Missing root element", source.line(), source.column());
		source.endOfDocument();
	}
	

	public TextBuffer formatElement(XmlScanner source, int depth) throws SourceException {
		buffer.clear();
		if (formatElement(source, depth, bufferWriter)) {
			bufferWriter.flush();
			return buffer;
		}
		return null;
	}
	
	public boolean formatElement(XmlScanner source, int depth, XmlPrintWriter w) throws SourceException {
		String name = source.startTag();
		if (name != null) {
			List<Attribute> attrs = new ArrayList<Attribute>();
			
			for (Attribute attr = source.attribute(); attr != null; attr = source.attribute())
				attrs.add(attr);
			
			indent(depth, w);
			w.appendStartTag(name, attrs);
			// The first child decides the layout. If there is one, the remaining siblings are read
			// and the closing tag gets its own indented line; if not, the element is a leaf and
			// its text, if any, goes between the tags. Example with tab indent: <a><b>x</b></a>
			// becomes \n<a>\n\t<b>x</b>\n</a>.
			if (formatElement(source, depth+1, w)) {
				while (formatElement(source, depth+1, w)) {}
				indent(depth, w);
			}
			else {
				TextBuffer chars = source.characters();
				if (chars != null)
					w.appendCData(chars.characters, chars.start, chars.end);
			}
			source.endTag(name);
			w.appendEndTag(name);
			
			return true;
		}
		return false;
	}
	
	public TextBuffer formatElement(XmlTree element, int depth) throws SourceException {
		buffer.clear();
		if (formatElement(element, depth, bufferWriter)) {
			bufferWriter.flush();
			return buffer;
		}
		return null;
	}
	
	public boolean formatElement(XmlTree element, int depth, XmlPrintWriter w) throws SourceException {
		String name = element.name();
		if (name != null) {
			List<Attribute> attrs = new ArrayList<Attribute>();
			
			for (String key : element.attributes().keySet())
				attrs.add(new Attribute(key, element.attributes().get(key)));
			
			indent(depth, w);
			w.appendStartTag(name, attrs);
			if (!element.children().isEmpty()) {
				for (XmlTree child : element.children())
					formatElement(child, depth+1, w);
				indent(depth, w);
			}
			else
				w.appendCData(element.characters());
			w.appendEndTag(name);
			
			return true;
		}
		return false;
	}
	
	private void indent(int depth, XmlPrintWriter w) {
		// The newline comes before the indentation, so each indented tag starts a line; depth 2
		// with the default tab gives \n\t\t.
		if (shouldIndent) {
			w.append("\n");
			for (int i = 0; i < depth; ++i)
				w.append(indentation);
		}
	}
	
}
