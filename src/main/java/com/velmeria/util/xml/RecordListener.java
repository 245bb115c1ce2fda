/*
 * Reads one record element at a time. start wipes the previous record and copies the record's own
 * attributes. Each child element goes to a single shared ContentListener, and listenedTo stores
 * that child's text and attributes under the child's name. end passes this filled record to
 * foundRecord, which subclasses override to consume it before the next start clears it.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A handler that collects information about the elements in a path into a Map.
 *
 */
public class RecordListener extends Record implements ElementListener {

    private final ContentListener elementListener = new ContentListener(); 
    private final HashMap<String,String> elements = new HashMap<String, String>();
    private final DoubleStringMap elementAttributes = new DoubleStringMap(); 
    private final HashMap<String, String> attributes = new HashMap<String, String>();
    
    public ElementListener listenTo(Path<String> path) {
        return elementListener;
    }
    
    public void listenedTo(Path<String> path, ElementListener handler) throws SAXException {
        assert handler == elementListener;
        String element = path.element();
        // Child names must be unique within a record; a repeat throws SAXException instead of
        // overwriting. Text is read from the shared content listener right away, before it is
        // reused for the next child.
        if (elements.containsKey(element)) {
            throw new SAXException("Duplicated element " + element + " located in " + path);
        }
        elements.put(element, elementListener.toString());
        Map<String, Attribute> attrs = elementListener.attributes();
        for (String s: attrs.keySet()) {
            // Attribute values are turned into strings now, because the content listener only
            // holds a reference to its attribute map.
            elementAttributes.put(element, s, attrs.get(s).value().toString());
        }
    }

    public void start(Path<String> path, Map<String, Attribute> attributes) {
        // clean out all info from previous record
        this.elements.clear();
        this.elementAttributes.clear();
        this.attributes.clear();
        // copy attributes information to avoid them from vanishing into thin air
        for (String s: attributes.keySet()) {
            this.attributes.put(s, attributes.get(s).value().toString());
        }
    }

    public void content(Path<String> path, char[] chars, int start, int end) {
    }
    
    public void end(Path<String> path) throws Exception {
        foundRecord(path, this);
    }
    
    /**
     * Empty by default. The record passed is this listener, whose maps are cleared on the next
     * start, so anything kept must be copied out.
     */
    protected void foundRecord(Path<String> path, Record r) throws Exception {
    }
    
    public Map<String, String> elements() {
        return elements;
    }

    public Map<String, String> attributes(String element) {
        return elementAttributes.get(element);
    }
    
    public Map<String, String> attributes() {
        return attributes;
    }

}
