/*
 * Serializes element events through a FormattingSerializer sharing the same StringBuilder. It
 * deletes text written between tags, so only text directly inside an element without child
 * elements survives, and indentation between tags disappears.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.Map;

public class Serializer implements ElementListener {

    private final FormattingSerializer formattingSerializer;
    private final StringBuilder buffer;
    private int lastSignificantPos = -1; 
    private boolean afterStart;
    
    public Serializer() {
        this(new StringBuilder());
    }
    
    public Serializer(StringBuilder sb) {
        this.formattingSerializer = new FormattingSerializer(sb);
        this.buffer = sb;
        this.lastSignificantPos = sb.length();
        this.afterStart = false;
    }
    
    public ElementListener listenTo(Path<String> path) {
        return this;
    }
    
    public void listenedTo(Path<String> path, ElementListener handler) {
    }

    public void start(Path<String> path, Map<String, Attribute> attributes) {
        // we're restarting from scratch, clean out any previous cruft
        if (lastSignificantPos != -1 && lastSignificantPos < buffer.length()) {
            buffer.delete(lastSignificantPos, buffer.length());
        }
        formattingSerializer.start(path, attributes);
        lastSignificantPos = buffer.length();
        this.afterStart = true;
    }

    public void content(Path<String> path, char[] chars, int start, int end) {
        formattingSerializer.content(path, chars, start, end);
    }
    
    public void end(Path<String> path) {
        // If a child element closed since this element's start, text after that child is dropped.
        // A leaf element keeps its text because afterStart is still true.
        if (!afterStart) {
            buffer.delete(lastSignificantPos, buffer.length());
        }
        formattingSerializer.end(path);
        lastSignificantPos = buffer.length();
        afterStart = false;
    }
    
    public String toString() {
        return formattingSerializer.toString();
    }
}
