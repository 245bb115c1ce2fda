/*
 * Holds a mutable element tree that is built from an XmlScanner or by hand and written back out
 * through either writer type. Each node has a name, attributes, and either a child list or text.
 * parse stores text only when no child element follows the start tag, and writeTo writes text only
 * when the child list is null. parent links are set by parse, addChild and removeChild, and path()
 * follows them up to the root.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;
import com.velmeria.util.string.TextBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlTree {
    public static XmlTree create(String name) {
        return new XmlTree(name, null, null, null);
    }

    /**
     * Recursive: after reading the start tag and attributes, it tries to parse a child. If one is
     * found it keeps collecting siblings; otherwise it reads text. Text that is not whitespace
     * next to child elements leaves something other than the end tag next, so endTag throws
     * FormatException.
     */
    public static XmlTree parse(XmlScanner scanner) throws FormatException, SourceException {
        String name = scanner.startTag();
        if (name != null) {
            Map<String, String> attrs = parseAttributes(scanner);
            String text = null;
            List<XmlTree> children = null;

            XmlTree child = parse(scanner);
            if (child != null) {
                while (child != null) {
                    if (children == null)
                        children = new ArrayList<>();
                    children.add(child);
                    child = parse(scanner);
                }
            } else {
                // The scanner returns its shared buffer, which is copied to a String; an empty
                // element ends up with "" rather than null.
                TextBuffer buffer = scanner.characters();
                text = buffer != null ? buffer.toString() : null;
            }
            scanner.endTag(name);
            XmlTree tree = new XmlTree(name, attrs, children, text);
            // Parents are linked only after construction, because the parent node does not exist
            // while its children are being parsed.
            if (children != null) {
                for (XmlTree aChild : children) {
                    aChild.parent = tree;
                }
            }
            return tree;
        }
        return null;
    }

    private static Map<String, String> parseAttributes(XmlScanner scanner) {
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

    /**
     * Null for a root or a detached node.
     */
    private XmlTree parent;
    private String name;
    private Map<String, String> attributes;
    /**
     * Null when the node has no child list. writeTo tests this rather than emptiness, so a node
     * whose children were all removed keeps an empty list and writes no text.
     */
    private List<XmlTree> children;
    private String text;

    private XmlTree(String name, Map<String, String> attributes, List<XmlTree> children, String text) {
        this.name = name;
        this.attributes = attributes;
        this.children = children;
        this.text = text;
    }

    public String name() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds the parent's path first and wraps it with this node's name, so the work grows with
     * depth; a root gets a null parent path.
     */
    public Path<String> path() {
        Path<String> parentPath = this.parent != null ? this.parent.path() : null;
        return new Path<String>(parentPath, name);
    }

    public List<XmlTree> children() {
        return children != null ? children : Collections.<XmlTree>emptyList();
    }

    /**
     * Rejects nodes that already have a parent, so a node is linked under only one parent; detach
     * it with removeChild first.
     */
    public void addChild(XmlTree child) {
        if (child.parent != null)
            throw new IllegalStateException("child must be an orphan");
        if (this.children == null)
            this.children = new ArrayList<>();
        this.children.add(child);
        child.parent = this;
    }

    public void removeChild(int ix) {
        if (this.children == null)
            throw new IndexOutOfBoundsException("ix = " + ix);
        // The list's remove throws IndexOutOfBoundsException for a bad index, matching the
        // null-list case above.
        XmlTree child = this.children.remove(ix);
        child.parent = null;
    }

    public XmlTree firstChild(String name) {
        int ix = indexOfChild(name, 0);
        return ix != -1 ? this.children.get(ix) : null;
    }

    public int indexOfChild(String name) {
        return indexOfChild(name, 0);
    }

    /**
     * A linear scan from start. Passing a previous match's index plus one finds later children
     * with the same name.
     */
    public int indexOfChild(String name, int start) {
        if (this.children != null) {
            for (int i = start; i < this.children.size(); i++) {
                if (this.children.get(i).name.equals(name))
                    return i;
            }
        }
        return -1;
    }

    public XmlTree parent() {
        return parent;
    }

    public Map<String, String> attributes() {
        return attributes != null ? attributes : Collections.<String, String>emptyMap();
    }

    public void setAttribute(String name, String value) {
        if (attributes == null)
            attributes = new HashMap<>();
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        if (attributes != null)
            attributes.remove(name);
    }

    public String characters() {
        return text != null ? text : "";
    }

    public void setCharacters(String text) {
        this.text = text;
    }

    /**
     * The try-with-resources closes the XmlPrintWriter before the buffer is read.
     */
    @Override public String toString() {
        TextBuffer buffer = new TextBuffer();
        try (XmlPrintWriter xw = new XmlPrintWriter(buffer)) {
            writeTo(xw);
        }
        return buffer.toString();
    }

    public void writeTo(XmlPrintWriter xw) {
        // Attributes are written in the map's iteration order, which for a HashMap is not
        // insertion order.
        List<Attribute> attrs = new ArrayList<>();
        if (this.attributes != null) {
            for (String key : this.attributes.keySet())
                attrs.add(new Attribute(key, this.attributes.get(key)));
        }
        xw.appendStartTag(this.name, attrs);
        if (this.children != null) {
            for (XmlTree child : this.children) {
                child.writeTo(xw);
            }
        } else
            xw.appendCData(characters());
        xw.appendEndTag(this.name);
    }

    /**
     * Same traversal as the XmlPrintWriter overload, but writer failures propagate as IOException.
     */
    public void writeTo(XmlWriter xw) throws IOException {
        List<Attribute> attrs = new ArrayList<>();
        if (this.attributes != null) {
            for (String key : this.attributes.keySet())
                attrs.add(new Attribute(key, this.attributes.get(key)));
        }
        xw.appendStartTag(this.name, attrs);
        if (this.children != null) {
            for (XmlTree child : this.children) {
                child.writeTo(xw);
            }
        } else
            xw.appendCData(characters());
        xw.appendEndTag(this.name);
    }
}
