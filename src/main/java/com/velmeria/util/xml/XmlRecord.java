/*
 * Reads one flat record from an XmlScanner: a start tag and its attributes, then child elements
 * that hold only text, then the matching end tag. Each child's text is stored in elements under
 * its local name, and its attributes, if any, in elementAttributes. A repeated child name raises
 * FormatException. create returns null when no start tag comes next, and parse clears both maps,
 * so one instance can be reused.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.TextBuffer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class XmlRecord extends Record {
    /**
     * Returns null rather than an empty record when the next segment is not a start tag, so
     * callers can loop until null.
     */
    public static XmlRecord create(XmlScanner scanner) throws SourceException, FormatException {
        XmlRecord rec = new XmlRecord();
        return rec.parse(scanner) ? rec : null;
    }

    private String name;
    /**
     * Null when the record's start tag had no attributes; attributes() turns that into an empty
     * map.
     */
    private Map<String, String> attributes;
    private final Map<String, String> elements = new HashMap<>();
    /**
     * Holds entries only for child elements that had at least one attribute.
     */
    private final Map<String, Map<String, String>> elementAttributes = new HashMap<>();

    @Override public Map<String, String> attributes() {
        return attributes != null ? attributes : Collections.<String, String>emptyMap();
    }

    @Override public Map<String, String> elements() {
        // Returns the internal map itself, which the next successful parse clears and refills.
        return elements;
    }

    @Override public Map<String, String> attributes(String element) {
        Map<String, String> attrs = elementAttributes.get(element);
        return attrs != null ? attrs : Collections.<String, String>emptyMap();
    }

    public String name() {
        return name;
    }

    public boolean parse(XmlScanner scanner) throws SourceException, FormatException {
        String name = scanner.startTag();
        if (name != null) {
            // When no start tag is found, parse returns false and the previous record's contents
            // are left as they were.
            elements.clear();
            elementAttributes.clear();
            this.name = name;
            // Attributes must be read right after startTag: the scanner returns them only until
            // its next advancing call.
            this.attributes = parseAttributes(scanner);
            

            // The loop ends when startTag returns null, normally because the record's own end tag
            // comes next.
            for (String element = scanner.startTag(); element != null; element = scanner.startTag()) {
                if (elements.containsKey(element))
                    throw new FormatException("Record contains duplicate elements: " + element, scanner.line(), scanner.column());
                Map<String, String> attrs = parseAttributes(scanner);
                if (attrs != null)
                    elementAttributes.put(element, attrs);
                // characters() returns the scanner's shared buffer, so it is copied to a String
                // before the next read. An empty child gives "".
                TextBuffer value = scanner.characters();
                elements.put(element, value.toString());
                // A child with nested elements fails here, because endTag throws FormatException
                // when the next segment is not this child's end tag.
                scanner.endTag(element);
            }
            scanner.endTag(name);
            
            return true;
        }
        return false;
    }

    private Map<String, String> parseAttributes(XmlScanner scanner) {
        Attribute attr = scanner.attribute();
        if (attr != null) {
            Map<String, String> attrs = new HashMap<>();
            while (attr != null) {
                attrs.put(attr.name().toString(), attr.value().toString());
                attr = scanner.attribute();
            }
            return attrs;
        }
        return null;
    }
}
