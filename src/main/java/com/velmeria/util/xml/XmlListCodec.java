/*
 * Encodes a collection of strings as one XML element with a child element per item, and decodes
 * that shape back into a list in document order.
 */
package com.velmeria.util.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XmlListCodec {

	public static String encode(String tag, String subTag, Collection<String> list) {
		StringBuilder sb = new StringBuilder();
		
		// try-with-resources closes the writer, which flushes everything into sb before toString
		// reads it.
		try (XmlPrintWriter xmlWriter = new XmlPrintWriter(sb)) {
			xmlWriter.appendXmlHeader();
			
			xmlWriter.appendStartTag(tag);
			for (String item : list) {
				// Items are escaped, so tag list, subTag i and [a, b&c] give
				// <list><i>a</i><i>b&amp;c</i></list> after the header.
				xmlWriter.appendElement(subTag, item);
			}
	        xmlWriter.appendEndTag(tag); 
		}
        
		return sb.toString();
	}
	
	public static List<String> decode(String tag, String subTag, String data) throws FormatException {
		try {
			List<String> result = new ArrayList<String>();
			XmlScanner scanner = new XmlScanner(data);
			
			if (!scanner.startTag(tag)) {
				throw new FormatException("Expected tag: " + tag);
			}
			
			while (scanner.startTag(subTag)) {
				result.add(scanner.characters().toString());
				scanner.endTag(subTag);
			}
			
			scanner.endTag(tag);
			
			return result;
		} catch (SourceException e) {
			throw new RuntimeException(e);
		}
	}
	
}
