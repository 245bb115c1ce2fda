/*
 * Writes XML markup straight through to a wrapped Writer in call order, with no buffering beyond
 * what the chosen constructor adds. The header and element methods build tags from plain appends
 * and pass every attribute value and text body through appendCData, which checks the characters
 * and replaces the five markup characters with entity references. Each method returns this for
 * chaining. Nothing tracks open tags, so callers must pair start and end tags and keep the nesting
 * themselves. printFormatted and formatted run a JAXP identity transform to re-indent existing XML
 * into this writer or into a string.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.AppendableWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * {@link FilterWriter} extension to write XML.
 * Closing this writer also closes the underlying writer.
 */
public class XmlFilterWriter extends FilterWriter implements XmlWriter {

    /**
     * Wraps {@code writer}; closing this writer also closes {@code writer}.
     * @param writer to decorate for XML output.
     */
    public XmlFilterWriter(Writer writer) {
        // FilterWriter forwards each write to writer unchanged and adds no buffer of its own, so
        // output reaches writer as soon as each append runs.
        super(writer);
    }

    /**
     * Wraps {@code appendable} and converts it into a {@link Writer}.
     * @see AppendableWriter#AppendableWriter(Appendable)
     * @param appendable to decorate for XML output.
     */
    public XmlFilterWriter(Appendable appendable) {
        // Delegates to the Writer constructor, so closing this writer closes the AppendableWriter
        // that wraps appendable.
        this(new AppendableWriter(appendable));
    }

    /**
     * Wraps {@code outputStream} and converts it into a buffered {@link OutputStreamWriter} in {@link StandardCharsets#UTF_8}.
     * @param outputStream to decorate for XML output.
     */
    public XmlFilterWriter(OutputStream outputStream) {
        // Characters are encoded as UTF-8 and held in a 1024-character BufferedWriter, so nothing
        // reaches outputStream until the buffer fills or flush or close is called; this matches
        // the UTF-8 that appendXmlHeader declares.
        super(new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), 1024));
    }

    /**
     * Wraps {@code file} and converts it into an {@link OutputStreamWriter} in {@link StandardCharsets#UTF_8}.
     * Closing this writer also closes the object returned by {@code new FileOutputStream(file)}.
     * @param file to decorate for XML output.
     * @throws FileNotFoundException If file is a directory, does not exist (and cannot be created) or cannot be opened for any other reason.
     */
    public XmlFilterWriter(File file) throws FileNotFoundException {
        // FileOutputStream creates the file or truncates an existing one, and the stream then gets
        // the same UTF-8 encoding and 1024-character buffer as the OutputStream constructor.
        this(new FileOutputStream(file));
    }

    /**
     * The override returns this type, so chains keep access to the XML methods. String.valueOf
     * turns a null sequence into the four characters null, as Writer.append does.
     */
    @Override
    public XmlFilterWriter append(final CharSequence csq) throws IOException {
        write(String.valueOf(csq));
        return this;
    }

    /**
     * Writes something like {@code <?xml version='1.0' encoding='UTF-8'?>}.
     * @return this XmlFilterWriter
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendXmlHeader(Attribute... attributes) throws IOException {
        // The version and encoding are fixed text in single quotes, and the caller's attributes
        // follow inside the same declaration.
        append("<?xml version='1.0' encoding='UTF-8'");
        for (Attribute a:attributes) {
            // A version or encoding passed by the caller is dropped rather than written twice.
            // Example: version='1.1' and standalone='yes' give <?xml version='1.0'
            // encoding='UTF-8' standalone='yes'?>.
            if (a.name().equals("version") || a.name().equals("encoding"))
                continue;
            // append(char) comes from Writer and returns Writer, but the next append(CharSequence)
            // still dispatches to the override above. The value goes through appendCData, which
            // turns an apostrophe into &apos;, so no value can end the single-quoted attribute
            // early; null entries are not skipped here.
            append(' ').append(a.name()).append("='");
            appendCData(a.value()).append('\'');
        }
        append("?>");
        return this;
    }

    /**
     * Writes something like {@code <?xml version='1.0' encoding='UTF-8' toplevel='demodata.dtd'?><?xml-stylesheet type='text/xsl' href='style.xsl'?>}.
     * @param xsl for <code>stylesheet</code>.
     * @param attributes attributes.
     * @return this XmlFilterWriter
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendXmlHeader(String xsl, Attribute... attributes) throws IOException {
        // The stylesheet instruction comes after the closing ?> as a separate processing
        // instruction; a null xsl leaves just the declaration.
        appendXmlHeader(attributes);
        // xsl is written as given, not through appendCData, so it must already be valid inside a
        // single-quoted value.
        if (xsl != null)
            append("<?xml-stylesheet type='text/xsl' href='").append(xsl).append("'?>");
        return this;
    }

    //-------------------------------------------------------------------------
    // Elements
    //-------------------------------------------------------------------------

    /**
     * Writes something like {@code <person>}.
     * @param name of the element.
     * @param attributes of the element (optional). Null attributes are ignored.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendStartTag(final CharSequence name, Attribute... attributes) throws IOException {
        // The element name is written as given, with no check or escaping, so the caller must pass
        // a legal XML name. Attribute values are double-quoted and escaped, so a literal quote in
        // a value becomes &quot;.
        append("<").append(name);
        // Null entries are skipped, so an attribute built only under some condition can be passed
        // as null. Example: appendStartTag("p", attribute("id", 7), null) writes <p id="7">.
        for (Attribute a:attributes)
            if (a != null) {
                append(' ').append(a.name()).append("=\"");
                appendCData(a.value()).append('"');
            }
        append(">");
        return this;
    }

    /**
     * Writes something like {@code <name type="text">}.
     * @param name of the element.
     * @param attributes of the element.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendStartTag(final CharSequence name, Iterable<Attribute> attributes) throws IOException {
        // Gives the same output as the varargs form, but entries are not null-checked, so every
        // element of attributes must be non-null; an empty iterable gives just <name>.
        append("<").append(name);
        for (Attribute a:attributes) {
            append(' ').append(a.name()).append("=\"");
            appendCData(a.value()).append('"');
        }
        append(">");
        return this;
    }

    /**
     * Writes something like {@code </person>}.
     * @param name of the element.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendEndTag(final CharSequence name) throws IOException {
        // Nothing checks that name matches an open start tag; the caller owns the nesting order.
        append("</").append(name).append('>');
        return this;
    }

    //-------------------------------------------------------------------------
    // Structured
    //-------------------------------------------------------------------------

    /**
     * Writes something like {@code <name type="text"/>}.
     * @param name of the element.
     * @param attributes of the element (optional).
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendEmptyElement(final CharSequence name, Attribute... attributes) throws IOException {
        // Writes a self-closing tag. Like the Iterable start tag, and unlike appendStartTag's
        // varargs form, it does not skip null attributes.
        append("<").append(name);
        for (Attribute a:attributes) {
            append(' ').append(a.name()).append("=\"");
            appendCData(a.value()).append('"');
        }
        append("/>");
        return this;
    }

    /**
     * Writes something like {@code <name type="text"/>}.
     * @param name of the element.
     * @param attributes of the element.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendEmptyElement(final CharSequence name, Iterable<Attribute> attributes) throws IOException {
        // Iterable counterpart of the varargs form; an empty iterable gives just <name/>.
        append("<").append(name);
        for (Attribute a:attributes) {
            append(' ').append(a.name()).append("=\"");
            appendCData(a.value()).append('"');
        }
        append("/>");
        return this;
    }

    /**
     * Writes something like {@code <name type="text">value</name> }.
     * @param name of the element.
     * @param value of the element.
     * @param attributes of the element (optional). Null attributes are ignored.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendElement(final CharSequence name, final CharSequence value, Attribute... attributes) throws IOException {
        // Writes the start tag, the escaped text and the end tag in that order, so
        // appendElement("a", "x<y") writes <a>x&lt;y</a>. If value holds an illegal character,
        // appendCData throws after the start tag is already in the output.
        return appendStartTag(name, attributes).appendCData(value).appendEndTag(name);
    }

    /**
     * Writes something like {@code <name type="text">value</name> } or {@code <age gender="m">null</age>}.
     * @see String#valueOf(Object)
     * @param name of the element.
     * @param value of the element.
     * @param attributes of the element (optional). Null attributes are ignored.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendElement(final CharSequence name, final Object value, Attribute... attributes) throws IOException {
        // String.valueOf maps a null value to the text null and otherwise uses toString, so the
        // element always gets content; a float 1.5f comes out as 1.5.
        return appendStartTag(name, attributes).appendCData(String.valueOf(value)).appendEndTag(name);
    }

    //-------------------------------------------------------------------------
    // Data
    //-------------------------------------------------------------------------

    /**
     * Writes out character data, <code>cdata</code>.
     * Invalid characters (ESC, NUL, ENQ, FS, etc) cause an {@link IllegalCharacterException}, see {@link XmlValidation#validXMLChars} for details.
     * The following characters are escaped in XML; " (&#34;), & (&#38;), &#39; (&#39;), &lt; (&lt;), and &gt; (&gt;).
     * @param cdata for character data.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendCData(final CharSequence cdata) throws IOException {
        // The whole sequence is checked before the loop starts, so an illegal character throws
        // IllegalCharacterException with none of cdata written; the message carries the raw data.
        if (!XmlValidation.validXMLCharSequence(cdata))
            throw new IllegalCharacterException("Illegal XML characters found in data: "+cdata);
        // Each char is looked at on its own and only the five markup characters are replaced.
        // Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
        for (int i = 0, end = cdata.length(); i < end; ++i) {
            char c = cdata.charAt(i);
            switch (c) {
                case '\"' : append("&quot;");  break;
                case '&' :  append("&amp;");   break;
                case '\'' : append("&apos;");  break;
                case '<' :  append("&lt;");    break;
                case '>' :  append("&gt;");    break;
                // Writer.append(char) calls write(int), which FilterWriter passes to the wrapped
                // writer one character at a time.
                default :   append(c);
            }
        }
        return this;
    }

    /**
     * Writes out character data, <code>cdata</code>.
     * Invalid characters (ESC, NUL, ENQ, FS, etc) cause an {@link IllegalCharacterException}, see {@link XmlValidation#validXMLChars} for details.
     * The following characters are escaped in XML; " (&#34;), & (&#38;), &#39; (&#39;), &lt; (&lt;), and &gt; (&gt;).
     * @param cdata for character data.
     * @param start index of the first outputted character.
     * @param end index after the last outputted character.
     * @return this XmlFilterWriter.
     * @throws IOException which was thrown by the underlying writer.
     */
    @Override
    public XmlFilterWriter appendCData(final char cdata[], final int start, final int end) throws IOException {
        // start is inclusive and end exclusive, unlike the offset and length of Writer.write; the
        // message converts back with end - start. The check runs first, so rejected data writes
        // nothing.
        if (!XmlValidation.validXMLChars(cdata, start, end))
            throw new IllegalCharacterException("Illegal XML characters found in data: "+new String(cdata, start, end - start));
        // Escapes the same way as the CharSequence form. Example: cdata x&y with start 1 and end 3
        // writes &amp;y.
        for (int i = start; i < end; ++i) {
            char c = cdata[i];
            switch (c) {
                case '\"' : append("&quot;");  break;
                case '&' :  append("&amp;");   break;
                case '\'' : append("&apos;");  break;
                case '<' :  append("&lt;");    break;
                case '>' :  append("&gt;");    break;
                default :   append(c);
            }
        }
        return this;
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, final CharSequence value) {
        // The attribute factories neither check nor escape; that happens only when the attribute
        // is written through appendCData.
        return new Attribute(name, value);
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, final int value) {
        // Primitive values are turned into text with String.valueOf, e.g. -42 gives "-42" and true
        // gives "true".
        return new Attribute(name, String.valueOf(value));
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, final long value) {
        return new Attribute(name, String.valueOf(value));
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, final float value) {
        // Floats and doubles use Java's own notation, so 1e10f is written as 1.0E10 and NaN as
        // NaN.
        return new Attribute(name, String.valueOf(value));
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, final double value) {
        return new Attribute(name, String.valueOf(value));
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, boolean value) {
        return new Attribute(name, String.valueOf(value));
    }

    /**
     * Creates a new attribute.
     * @param name of attribute.
     * @param value of attribute.
     * @return the newly created attribute.
     */
    @Override
    public Attribute attribute(final CharSequence name, char value) {
        // A char such as '<' is stored raw here and becomes &lt; only when the attribute is
        // written.
        return new Attribute(name, String.valueOf(value));
    }

    /**
     * Pretty prints {@code xml} into this XmlFilterWriter, which is a {@link Writer},
     * indenting with 4 spaces.
     * @param xml to pretty print.
     * @throws TransformerException e.g. if {@code xml} is invalid.
     */
    public void printFormatted(final Reader xml) throws TransformerException {
        // A new identity Transformer is made for each call; newTransformer() with no stylesheet
        // copies the source unchanged, so only the output properties shape the result.
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT alone does not set the width; the JDK's Apache-derived serializer reads this
        // property to indent by four spaces, and other transformer implementations may ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        // The result goes through this writer's own write methods into the wrapped target, not
        // through appendCData, so the usual flush and close rules apply.
        final StreamResult result = new StreamResult(this);
        final Source source = new StreamSource(xml);
        transformer.transform(source, result);
    }

    /**
     * Pretty prints {@code xml} into a string and returns it.
     * @param xml to pretty print.
     * @return a formatted string representation of the XML inparameter.
     * @throws TransformerException thrown by XmlFilterWriter#printFormatted
     * @throws IOException thrown when closing the writer
     */
    public static String formatted(String xml) throws TransformerException, IOException {
        // The StringWriter constructor adds no buffer, and closing writer before toString makes
        // sure all output from the transformer is in sw.
        final StringWriter sw = new StringWriter();
        XmlFilterWriter writer = new XmlFilterWriter(sw);
        writer.printFormatted(new StringReader(xml));
        writer.close();
        return sw.toString();
    }
}
