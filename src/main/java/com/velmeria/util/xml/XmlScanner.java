/*
 * Turns a StAX XMLStreamReader into a pull scanner for XML of a known shape: callers ask in turn
 * for a start tag, its attributes, its text and its end tag, and each method tests the current
 * event. state records the kind of the current event. isBehind marks that a successful startTag or
 * endTag has consumed that event, so the reader is only advanced (catchUp) at the start of the
 * next check. Because of this lazy step, the start element stays current and attribute() can still
 * read it. Reader errors become SourceException, and input of the wrong shape becomes
 * FormatException.
 */
package com.velmeria.util.xml;

import static javax.xml.stream.XMLStreamConstants.CDATA;
import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.velmeria.util.string.CharacterBuffer;
import com.velmeria.util.string.TextBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

public class XmlScanner implements AutoCloseable {
    /**
     * Only these four characters count as skippable whitespace; text containing any other
     * character is treated as content.
     */
    private static final String WHITESPACE_CHARACTERS = " \n\r\t";
    
    private enum State {
        startTag, characters, endTag, endOfDocument
    }
    
    private final XMLStreamReader reader;
    /**
     * Position of the next attribute for attribute() to return; every next() resets it to 0, so
     * each start element is read from its first attribute.
     */
    private int attrIx;
    private State state;
    /**
     * Starts true so that the first check advances from the document start to the first real
     * event.
     */
    private boolean isBehind = true;

    public XmlScanner(InputStream is) throws SourceException {

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities are not resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            reader = factory.createXMLStreamReader(is);
        } catch (XMLStreamException e) {
            throw new SourceException(e);
        }
    }

    public XmlScanner(Reader r) throws SourceException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities are not resolved
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            reader = factory.createXMLStreamReader(r);
        } catch (XMLStreamException e) {
            throw new SourceException(e);
        }
    }

    public XmlScanner(String xml) throws SourceException {
        this(new StringReader(xml));
    }

    /**
     * Used, together with column(), to place the position in FormatException and SourceException
     * messages.
     */
    public int line() {
        return reader.getLocation().getLineNumber();
    }

    public int column() {
        return reader.getLocation().getColumnNumber();
    }

    /**
     * When the named start tag comes next, hands the reader to JAXB through EndingXmlStreamReader,
     * which stops at that element's matching end tag so the unmarshaller cannot read following
     * siblings. The reader is then left on that end event; setting state to endTag, with isBehind
     * still true from startTag, makes the next call step past it. Returns null, without consuming
     * anything, when the tag does not match.
     */
    public Object unmarshalled(CharSequence name, Unmarshaller um) throws SourceException, FormatException {
        if (startTag(name)) {
            try {
                Object object = um.unmarshal(new EndingXmlStreamReader(reader));
                state = State.endTag;
                return object;
            } catch (UnmarshalException | IllegalStateException e) {
                throw new FormatException(e.getMessage(), e, line(), column());
            } catch (JAXBException e) {
                throw new SourceException(e.getMessage(), line(), column(), e);
            }
        }
        return null;
    }
    
    /**
     * Compares local names only. On a mismatch the start element stays current and unconsumed, so
     * another name can be tried.
     */
    public boolean startTag(CharSequence name) throws SourceException {
        catchUp();
        skipWhitespace();
        if (state == State.startTag) {
            String elementName = reader.getLocalName();
            if (elementName.contentEquals(name)) {
                fallBehind();
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the start element and returns its local name. Its attributes stay readable until
     * the next call that advances the reader.
     */
    public String startTag() throws SourceException {
        catchUp();
        skipWhitespace();
        if (state == State.startTag) {
            String elementName = reader.getLocalName();
            fallBehind();
            return elementName;

        } else
            return null;
    }

    /**
     * Only peeks: it skips whitespace text but consumes nothing.
     */
    public boolean atStartTag() throws SourceException {
        catchUp();
        skipWhitespace();
        return state == State.startTag;
    }

    public Attribute attribute() {
        // Works only between a successful startTag and the next advance. For example, with two
        // attributes it returns index 0, then 1, then null once attrIx reaches 2.
        if (isBehind && state == State.startTag && reader.getAttributeCount() > attrIx) {
            Attribute attr = new Attribute(reader.getAttributeLocalName(attrIx), reader.getAttributeValue(attrIx));
            attrIx++;
            return attr;
        } else
            return null;
    }

    private final TextBuffer buffer = new TextBuffer();

    /**
     * The same buffer is cleared and returned by every call, so its content is valid only until
     * the next characters().
     */
    public TextBuffer characters() throws SourceException {
        this.buffer.clear();
        characters(this.buffer);
        return this.buffer;
    }

    /**
     * Joins consecutive text and CDATA events, since StAX can split one run of text over several
     * events. It does not skip whitespace, and it stops on the first other event without consuming
     * it. An empty element appends nothing.
     */
    public <B extends CharacterBuffer> B characters(B buffer) throws SourceException {
        catchUp();
        while (state == State.characters) {
            char[] chars = reader.getTextCharacters();
            int start = reader.getTextStart();
            int end = start + reader.getTextLength();
            CharacterBuffer.append(chars, start, end, buffer);
            next();
        }
        return buffer;
    }

    public void characters(Writer w) throws SourceException, IOException {
        catchUp();
        while (state == State.characters) {
            char[] chars = reader.getTextCharacters();
            int off = reader.getTextStart();
            int len = reader.getTextLength();
            w.write(chars, off, len);
            next();
        }
    }

    public StringBuilder characters(StringBuilder sb) throws SourceException {
        catchUp();
        while (state == State.characters) {
            char[] chars = reader.getTextCharacters();
            int off = reader.getTextStart();
            int len = reader.getTextLength();
            sb.append(chars, off, len);
            next();
        }
        return sb;
    }

    /**
     * On a mismatch the message names what was found instead, e.g. "Expected </item>, found
     * <price>".
     */
    public void endTag(String name) throws SourceException, FormatException {
        catchUp();
        skipWhitespace();
        if (state == State.endTag) {
            String elementName = reader.getLocalName();
            if (elementName.equals(name)) {
                fallBehind();
                return;
            }
        }
        throw new FormatException("Expected </" + name + ">, found " + segmentToString(), line(), column());
    }

    /**
     * Checks without consuming; anything other than whitespace left before the end raises
     * FormatException.
     */
    public void endOfDocument() throws FormatException, SourceException {
        catchUp();
        skipWhitespace();
        if (state != State.endOfDocument)
            throw new FormatException("Expected end of XML document", line(), column());
    }

    @Override public void close() throws SourceException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new SourceException(e);
        }
    }
    
    /**
     * Events other than the four handled kinds, such as comments and processing instructions, are
     * skipped by the default branch. Running out of events without END_DOCUMENT still counts as
     * end of document.
     */
    private void next() throws SourceException {
        attrIx = 0;
        try {
            while (reader.hasNext()) {
                switch (reader.next()) {
                case START_ELEMENT:
                    state = State.startTag;
                    return;
                case END_ELEMENT:
                    state = State.endTag;
                    return;
                case CHARACTERS:
                case CDATA:
                    state = State.characters;
                    return;
                case END_DOCUMENT:
                    state = State.endOfDocument;
                    return;
                default:
                }
            }
            state = State.endOfDocument;
        } catch (XMLStreamException e) {
            throw new SourceException(e);
        }
    }
    
    /**
     * Steps past an event only once it has been consumed, so repeated peeks such as atStartTag
     * never skip input.
     */
    private void catchUp() throws SourceException {
        if (isBehind) {
            next();
            isBehind = false;
        }
    }
    
    private void fallBehind() {
        isBehind = true;
    }
    
    private String segmentToString() {
        switch (state) {
        case startTag:
            return "<" + reader.getLocalName() + ">";
        case endTag:
            return "</" + reader.getLocalName() + ">";
        case characters:
            String text = reader.getText();
            if (text.length() > 100)
                text = text.substring(0, 100 - 3) + "...";
            return text;
        case endOfDocument:
            return "end of document";
        default:
            return "unknown segment";
        }
    }

    /**
     * Skips whole text events that are only whitespace; a text event that mixes whitespace with
     * other characters stops the skip.
     */
    private void skipWhitespace() throws SourceException {
        while (isWhitespace())
            next();
    }

    private boolean isWhitespace() {
        if (state == State.characters) {
            char[] chars = reader.getTextCharacters();
            int start = reader.getTextStart();
            int end = start + reader.getTextLength();
            for (int i = start; i < end; i++) {
                if (WHITESPACE_CHARACTERS.indexOf(chars[i]) == -1)
                    return false;
            }
            return true;
        } else
            return false;
    }
    
    private static class EndingXmlStreamReader extends StreamReaderDelegate {
        /**
         * Starts at 1 because the wrapped reader is already on the start element. With
         * <a><b/></a>: START b gives 2, END b gives 1, END a gives 0, and after that next() keeps
         * returning the current event type without advancing.
         */
        private int level = 1;

        EndingXmlStreamReader(XMLStreamReader source) {
            super(source);
        }
        
        @Override public int next() throws XMLStreamException {
            if (level > 0) {
                int v = super.next();
                switch (v) {
                case START_ELEMENT:
                    level++;
                    break;
                case END_ELEMENT:
                    level--;
                    break;
                }
                return v;
            } else
                return getEventType();
        }
    }
}
