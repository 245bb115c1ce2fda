/*
 * A SAX handler that turns panel response XML into a PanelContent tree. A state stack records
 * which kind of element is open, a content stack holds the panels still being built, and a handler
 * stack holds the ResultHandler for each open result element. The outermost panel inside content
 * gets mainPath, and a panel nested in panels gets its parent's path extended by its role
 * attribute. Result elements and their children are forwarded to the handler, while attribute
 * values and exception messages collect in a shared character buffer. parse() drives the reader
 * and returns the outermost panel once it has closed.
 */
package com.velmeria.esales.connector;

import com.velmeria.panel.Path;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

class PanelParser extends DefaultHandler {

    private static enum State {
        outsideContent,
        inContent,
        inPanels,
        inPanel,
        inAttributes,
        inResult,
        inException,
        inMessage
    }


    /**
     * startDocument pushes outsideContent at the bottom, and each state pushed in startElement is
     * popped in endElement when that element closes.
     */
    private final Stack<State> state = new Stack<State>();
    private final Stack<PanelContent> content = new Stack<PanelContent>();
    /**
     * One handler is pushed per result element and popped when that element closes, so the top
     * always belongs to the innermost open result.
     */
    private final Stack<ResultHandler<?>> handlers = new Stack<ResultHandler<?>>();
    private final Path mainPath;
    /**
     * Cleared at the start of each attribute child and each message element, so text from an
     * earlier element does not carry over.
     */
    private StringBuilder charBuffer = new StringBuilder();

    /**
     * Set when the outermost panel closes; it stays null if the XML has no panel directly inside
     * content.
     */
    private PanelContent main;

    PanelParser(Path path) {
        this.mainPath = path;
    }


    /**
     * A SAXException, including one raised by a handler, becomes a ParseException. The stream is
     * closed in every case, and a failure to close it is ignored.
     */
    PanelContent parse(InputStream is) throws IOException, ParseException {
        try {
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // Keep external entities and DTDs from being resolved
            disableFeature(xmlReader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(xmlReader, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(xmlReader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            xmlReader.setContentHandler(this);
            xmlReader.setErrorHandler(this);
            xmlReader.parse(new InputSource(is));
        } catch (SAXException e) {
            throw new ParseException("Unexpected error parsing panel result data", e);
        } finally {
            try { if (is != null) is.close(); } catch (IOException e) {}
        }
        return main;
    }

    /**
     * Readers that do not know a feature reject setFeature, and ignoring that lets parsing
     * continue with the reader's defaults.
     */
    private static void disableFeature(XMLReader xmlReader, String feature) {
        try {
            xmlReader.setFeature(feature, false);
        } catch (SAXException ignored) {}
    }

    public void startDocument() {
        state.push(State.outsideContent);
    }

    public void endDocument() {
        state.pop();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Elements that the current state does not expect push nothing, so the state stays
        // unchanged for their content.
        switch (state.peek()) {

        case outsideContent:
            if (localName.equals("content")) {
                state.push(State.inContent);
            }
            break;

        case inContent:
            if (localName.equals("panel")) {
                state.push(State.inPanel);
                // The outermost panel takes the absolute path given to the constructor rather than
                // a name from the XML.
                PanelContent pc = new PanelContent(mainPath);
                pc.setTicket(attributes.getValue("ticket"));
                content.push(pc);
            }
            break;

        case inPanel:
            if (localName.equals("panels")) {
                state.push(State.inPanels);
            } else if (localName.equals("attributes")) {
                state.push(State.inAttributes);
            } else if (localName.equals("result")) {
                state.push(State.inResult);
                handlers.push(ResultHandler.getResultHandler(attributes.getValue("format")));
            } else if (localName.equals("exception")) {
                state.push(State.inException);
            }
            break;

        case inPanels:
            if (localName.equals("panel")) {
                state.push(State.inPanel);
                String name = attributes.getValue("role");
                // The child's path is the enclosing panel's path (top of the content stack)
                // extended by the role attribute.
                Path path = content.peek().path().child(name);
                PanelContent pc = new PanelContent(path);
                pc.setTicket(attributes.getValue("ticket"));
                content.push(pc);
            }
            break;

        case inResult:
            handlers.peek().startElement(uri, localName, qName, attributes);
            // Nested result elements push another inResult so that endElement can tell a nested
            // close from the close of the result element itself.
            state.push(State.inResult);
            break;

        case inAttributes:
            // Each child of attributes is one attribute whose text is collected from here until it
            // closes.
            charBuffer.setLength(0);
            break;

        case inException:
            if (localName.equals("message")) {
                state.push(State.inMessage);
                charBuffer.setLength(0);
            }
            break;
        }

    }

    /**
     * SAX may deliver one element's text in several chunks, so text is appended rather than
     * assigned.
     */
    public void characters(char ch[], int start, int length) throws SAXException {

        switch (state.peek()) {

        case inResult:
            handlers.peek().characters(ch, start, length);
            break;

        case inAttributes:
        case inMessage:
            charBuffer.append(ch, start, length);
            break;

        }

    }


    public void endElement(String uri, String localName, String qName) throws SAXException {

        switch (state.peek()) {

        case inContent:
        case inPanels:
            // Only content's or panels' own end tag ends the state; other children pushed nothing.
            if (localName.equals("content") || localName.equals("panels")) {
                state.pop();
            }
            break;

        case inPanel:
            if (localName.equals("panel")) {
                // After popping the panel's own state, the state beneath shows where the panel
                // sat: directly in content makes it main, and inside panels makes it a subpanel of
                // the enclosing panel, named by the simple name of its path.
                PanelContent pc = content.pop();
                state.pop();
                if (state.peek() == State.inContent) {
                    main = pc;
                } else if (state.peek() == State.inPanels) {
                    content.peek().addSubpanel(pc, pc.path().simpleName());
                }
            }
            break;

        case inResult:
            // After one pop, inPanel underneath means the result element itself closed, so its
            // handler is removed and its built result stored; otherwise a nested element closed
            // and the handler sees it.
            state.pop();
            if (state.peek() == State.inPanel) {
                content.peek().setResult(handlers.pop().getResult());
            } else {
                handlers.peek().endElement(uri, localName, qName);
            }
            break;

        case inAttributes:
            if (localName.equals("attributes")) {
                state.pop();
            } else {
                // A child element is closing, so its local name becomes the attribute name and the
                // buffered text its value.
                content.peek().addAttribute(localName, charBuffer.toString());
            }
            break;

        case inException:
            if (localName.equals("exception")) {
                state.pop();
            }
            break;

        case inMessage:
            state.pop();
            // The message text becomes the panel's error, which result() will later throw.
            content.peek().setError(charBuffer.toString());
            break;
        }

    }

}
