/*
 * Joins char sequences with a separator and splits such text back into strings. Escaping is done
 * by a TextCodec built for the separator, plus the null char when one is configured. With a null
 * char, a null element is written as that single char and decodes back to null. Decoding walks the
 * text once, collecting each element in a fresh buffer; a null buffer marks a null element.
 */
package com.velmeria.util.string;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ListCodec {

	private final TextCodec codec;
	private final char separator;
	private final char escapeChar;
	private final char nullChar;
	private final boolean usesNullChar;

	public ListCodec() {
		this(',');
	}

	public ListCodec(char separator) {
		this(separator, '\\');
	}

	public ListCodec(char separator, char escapeChar) {
		// Without a null char, nullChar is filled with the separator only to set the field, and
		// usesNullChar being false keeps it unused.
		this(separator, escapeChar, separator, false);
	}

	public ListCodec(char separator, char escapeChar, char nullChar) {
		this(separator, escapeChar, nullChar, true);
	}

	private ListCodec(char separator, char escapeChar, char nullChar, boolean usesNullChar) {
		if (separator == escapeChar) {
			throw new IllegalArgumentException("Separator must be different from the escape character");
		}

		// The chars to escape are the separator and, when used, the null char.
		StringBuilder charsToEscape = new StringBuilder(2);
		charsToEscape.append(separator);

		if (usesNullChar) {
			if (separator == nullChar) {
				throw new IllegalArgumentException("Separator must be different from the null character");
			}
			if (escapeChar == nullChar) {
				throw new IllegalArgumentException("Null character must be different from the escape character");
			}
			charsToEscape.append(nullChar);
		}
		codec = new TextCodec(charsToEscape.toString(), escapeChar);
		this.separator = separator;
		this.escapeChar = escapeChar;
		this.nullChar = nullChar;
		this.usesNullChar = usesNullChar;
	}

	public String encodeList(CharSequence... elements) {
		return encodeList(Arrays.asList(elements));
	}

	public void encodeList(Appendable out, CharSequence... elements) throws IOException {
		encodeList(Arrays.asList(elements), out);
	}

	public String encodeList(Iterable<? extends CharSequence> elements) {
		StringBuilder sb = new StringBuilder();
		try {
			encodeList(elements, sb);
		}
		catch (IOException e) {
			throw new RuntimeException("Unexpected IO error", e);
		}
		return sb.toString();
	}

	public void encodeList(Iterable<? extends CharSequence> elements, Appendable out) throws IOException {
		boolean first = true;
		for (CharSequence e : elements) {
			if (first) {
				first = false;
			}
			else {
				out.append(separator);
			}
			// A null element is written specially only when a null char is configured.
			if (usesNullChar && e == null) {
				out.append(nullChar);
			}
			else {
				codec.encode(e, out);
			}
		}
	}

	public List<String> decodeList(CharSequence list) {
		return decodeList(list, false);
	}

	public List<String> decodeList(CharSequence list, boolean trim) {
		List<String> elements = new ArrayList<String>();
		decodeList(list, elements, trim);
		return elements;
	}

	public void decodeList(CharSequence list, Collection<? super String> elements) {
		decodeList(list, elements, false);
	}

	public void decodeList(CharSequence list, Collection<? super String> elements, boolean trim) {
		StringBuilder buffer = new StringBuilder();

		// Empty input gives no elements at all, while a, gives two: a and an empty string.
		if (list.length() == 0) {
			return;
		}

		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == separator) {
				// A null buffer means the element just ended was the null char.
				if (buffer == null) {
					elements.add(null);
				}
				else {
					String element = buffer.toString();
					elements.add(trim ? element.trim() : element);
				}
				buffer = new StringBuilder();
			}
			else if (usesNullChar && c == nullChar) {
				// we assume that each element is decoded sequentially, so buffer.length == 0 if we are at the start
				if (buffer.length() != 0) {
					throw new IllegalArgumentException("Null character is not a single element: " + buffer);
				}

				// The null char must be followed by the separator or by the end of input.
				if (list.length() > i + 1) {
					c = list.charAt(i + 1);
					if (c != separator) {
						throw new IllegalArgumentException("Null character must be followed by separator");
					}
				}
				buffer = null;
			}
			else {
				// The escape char makes the next char literal, whether it is the separator, the
				// null char or another escape char.
				if (c == escapeChar) {
					i++;
					if (i >= list.length()) {
						throw new IllegalArgumentException("Last character is an escape character: " +
								list);
					}
					c = list.charAt(i);
				}
				// The buffer is non-null here, because a null char must be followed by a
				// separator, which starts a new buffer.
				buffer.append(c);
			}
		}

		// The last element has no trailing separator, so it is flushed after the loop.
		if (buffer == null) {
			elements.add(null);
		}
		else {
			String element = buffer.toString();
			elements.add(trim ? element.trim() : element);
		}
	}
}
