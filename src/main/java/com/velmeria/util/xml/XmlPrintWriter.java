/*
 * Writes XML markup through a PrintWriter and offers the same XmlWriter methods as
 * XmlFilterWriter, but without checked IOExceptions: PrintWriter records write failures, and
 * callers find them with checkError. Attribute values and text go through appendCData, which
 * checks and escapes them. Element names and the stylesheet reference are written as given, and
 * open tags are not tracked. No constructor turns on auto-flush, so output may stay in a buffer
 * below this writer until flush or close.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.AppendableWriter;
import com.velmeria.util.string.StringBuilderWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * {@link PrintWriter} extension to write XML.
 * Usage is more or less identical to {@link PrintWriter}, but with special XML features.
 * All formatting of the output must be done manually.
 * Closing this writer also closes the underlying writer.
 */
public class XmlPrintWriter extends PrintWriter implements XmlWriter {

	/**
	 * Wraps {@code writer}; closing this writer also closes {@code writer}.
	 * @param writer to decorate for XML output.
	 */
	public XmlPrintWriter(Writer writer) {
		// PrintWriter(Writer) adds no buffer, so each append reaches writer directly.
		super(writer);
	}

	/**
	 * Wraps {@code sb} and converts it into a {@link Writer}.
	 * @see StringBuilderWriter#StringBuilderWriter(StringBuilder)
	 * @param sb to decorate for XML output.
	 */
	public XmlPrintWriter(StringBuilder sb) {
		// Output lands in sb as it is written; closing this writer closes the StringBuilderWriter.
		this(new StringBuilderWriter(sb));
	}

	/**
	 * Wraps {@code appendable} and converts it into a {@link Writer}.
	 * @see AppendableWriter#AppendableWriter(Appendable)
	 * @param appendable to decorate for XML output.
	 */
	public XmlPrintWriter(Appendable appendable) {
		this(new AppendableWriter(appendable));
	}

	/**
	 * Wraps {@code out} and converts it into an {@link OutputStreamWriter} in {@link StandardCharsets#UTF_8}.
	 * @param out to decorate for XML output.
	 */
	public XmlPrintWriter(OutputStream out) {
		// The OutputStreamWriter keeps its encoded bytes in a buffer, so they reach out only on
		// flush, close or when that buffer fills.
		super(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	/**
	 * Returns XmlPrintWriter so chains keep the XML methods. A String is written in one call and
	 * any other CharSequence one char at a time; null is written as the text null, as
	 * PrintWriter.append does.
	 */
	@Override
	public XmlPrintWriter append(final CharSequence csq) {
		if (csq == null)
			write("null");
		else if (csq instanceof String)
			write((String) csq);
		else
			for (int i = 0, end = csq.length(); i < end; ++i)
				write(csq.charAt(i));

		return this;
	}

	/**
	 * Writes something like {@code <?xml version='1.0' encoding='UTF-8'?>}.
	 * @return this XmlPrintWriter
	 */
	@Override
	public XmlPrintWriter appendXmlHeader(Attribute... attributes) {
		// A version or encoding passed by the caller is skipped so the fixed values are not
		// repeated; other attributes are single-quoted and their values escaped, so an apostrophe
		// becomes &apos;.
		append("<?xml version='1.0' encoding='UTF-8'");
		for (Attribute a:attributes) {
			if (a.name().equals("version") || a.name().equals("encoding"))
				continue;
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
	 * @return this XmlPrintWriter
	 */
	@Override
	public XmlPrintWriter appendXmlHeader(String xsl, Attribute... attributes) {
		// The stylesheet instruction follows the declaration. A null xsl adds nothing, and a
		// non-null one is written unescaped inside single quotes.
		appendXmlHeader(attributes);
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendStartTag(final CharSequence name, Attribute... attributes) {
		// Null attributes are skipped and the name is written unescaped; appendStartTag("row",
		// attribute("n", 3)) writes <row n="3">.
		append("<").append(name);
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendStartTag(final CharSequence name, Iterable<Attribute> attributes) {
		// The Iterable form, used by XmlFormatter. An empty list gives <name>, and every entry
		// must be non-null.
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendEndTag(final CharSequence name) {
		// The closing tag is not matched against any start tag.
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendEmptyElement(final CharSequence name, Attribute... attributes) {
		// The self-closing form; unlike the varargs start tag, it does not skip null attributes.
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendEmptyElement(final CharSequence name, Iterable<Attribute> attributes) {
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendElement(final CharSequence name, final CharSequence value, Attribute... attributes) {
		// If value fails the character check, the start tag is already written when the exception
		// is thrown.
		return appendStartTag(name, attributes).appendCData(value).appendEndTag(name);
	}

	/**
	 * Writes something like {@code <name type="text">value</name> } or {@code <age gender="m">null</age>}.
	 * @see String#valueOf(Object)
	 * @param name of the element.
	 * @param value of the element.
	 * @param attributes of the element (optional). Null attributes are ignored.
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendElement(final CharSequence name, final Object value, Attribute... attributes) {
		// Values that are not CharSequences are turned into text by toString, or null for a null
		// value, and then checked and escaped like any other text.
		return appendStartTag(name, attributes).appendCData(String.valueOf(value)).appendEndTag(name);
	}

	//-------------------------------------------------------------------------
	// Utils
	//-------------------------------------------------------------------------

	/**
	 * Writes out character data, <code>cdata</code>.
	 * Invalid characters (ESC, NUL, ENQ, FS, etc) cause an {@link IllegalCharacterException}, see {@link XmlValidation#validXMLChars} for details.
	 * The following characters are escaped in XML; " (&#34;), & (&#38;), &#39; (&#39;), &lt; (&lt;), and &gt; (&gt;).
	 * @param cdata for character data.
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendCData(final CharSequence cdata) {
		// This method declares no exceptions, so IllegalCharacterException must be unchecked. It
		// is thrown before any character is written, while I/O failures are recorded by
		// PrintWriter and not thrown.
		if (!XmlValidation.validXMLCharSequence(cdata))
			throw new IllegalCharacterException("Illegal XML characters found in data: "+cdata);
		for (int i = 0, end = cdata.length(); i < end; ++i) {
			char c = cdata.charAt(i);
			switch (c) {
			case '\"' : append("&quot;");  break;
			case '&' :  append("&amp;");   break;
			case '\'' : append("&apos;");  break;
			case '<' :  append("&lt;");    break;
			case '>' :  append("&gt;");    break;
			// PrintWriter.append(char) writes the one character and returns PrintWriter, which the
			// switch ignores.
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
	 * @return this XmlPrintWriter.
	 */
	@Override
	public XmlPrintWriter appendCData(final char cdata[], final int start, final int end) {
		// start is inclusive and end exclusive, so start equal to end writes nothing; XmlFormatter
		// passes a TextBuffer's characters, start and end directly.
		if (!XmlValidation.validXMLChars(cdata, start, end))
			throw new IllegalCharacterException("Illegal XML characters found in data: "+new String(cdata, start, end - start));
		// Example: the chars 'ok' with start 0 and end 4 write &apos;ok&apos;.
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
		// The value is stored as given; escaping happens only when the attribute is written.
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
		// Primitive values are turned into text with String.valueOf, e.g. Long.MIN_VALUE gives
		// -9223372036854775808.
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
		// Doubles use Java's notation, so 1e-5 gives 1.0E-5.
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
		// A char such as '&' stays raw until it is written as &amp;.
		return new Attribute(name, String.valueOf(value));
	}

}
