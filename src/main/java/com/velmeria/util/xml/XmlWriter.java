/*
 * Defines a chained interface for emitting XML: each append method returns an XmlWriter so calls
 * can be strung together, and the attribute factories build Attribute values from typed values.
 * XmlTree.writeTo uses it by pairing appendStartTag with appendEndTag for the same name around
 * either the children or appendCData text.
 */
package com.velmeria.util.xml;

import java.io.IOException;

public interface XmlWriter {
    XmlWriter appendXmlHeader(Attribute... properties) throws IOException;
    XmlWriter appendXmlHeader(String xsl, Attribute... properties) throws IOException;
    XmlWriter appendStartTag(CharSequence name, Attribute... attributes) throws IOException;
    XmlWriter appendStartTag(CharSequence name, Iterable<Attribute> attributes) throws IOException;
    XmlWriter appendEndTag(CharSequence tag) throws IOException;
    XmlWriter appendEmptyElement(CharSequence name, Attribute... attributes) throws IOException;
    XmlWriter appendEmptyElement(CharSequence name, Iterable<Attribute> attributes) throws IOException;
    XmlWriter appendElement(CharSequence name, CharSequence text, Attribute... attributes) throws IOException;
    XmlWriter appendElement(CharSequence name, Object value, Attribute... attributes) throws IOException;
    /**
     * end is an exclusive bound, as in validXMLChars, not a length.
     */
    XmlWriter appendCData(char[] chars, int start, int end) throws IOException;
    XmlWriter appendCData(CharSequence text) throws IOException;
    XmlWriter append(CharSequence s) throws IOException;
    Attribute attribute(CharSequence name, CharSequence value);
    Attribute attribute(CharSequence name, int value);
    Attribute attribute(CharSequence name, long value);
    Attribute attribute(CharSequence name, float value);
    Attribute attribute(CharSequence name, double value);
    Attribute attribute(CharSequence name, boolean value);
    Attribute attribute(CharSequence name, char value);
}
