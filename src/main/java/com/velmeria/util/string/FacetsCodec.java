/*
 * Turns a map of attribute names to value lists into one escaped string and parses such a string
 * back. Encoding writes each escaped name, then the attribute separator before the first value and
 * the value separator before each later one, and joins entries with the entry separator. Any
 * separator or escape char inside a name or value is preceded by the escape char. decodeMap scans
 * with one running position: decodeString reads up to a given stop char or the entry separator,
 * unescaping and rejecting bare separators, and decodeValues repeats this for each value of an
 * entry. Repeated names are merged into one list.
 */
package com.velmeria.util.string;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list-of-lists format is quite straight-forward:<br>
 * <ul>
 * <li>The entry separator (defaults to <code>,</code>) separates the entries, the attribute name/value lists.</li>
 * <li>The attribute separator (defaults to <code>:</code>) separates an attribute name from its values.</li>
 * <li>The value separator (defaults to <code>|</code>) separates the values of an attribute.</li>
 * <li>A list entry starts with an attribute name followed by its attribute values (at least one).</li>
 * </ul>
 * <p/>
 * An example:
 * <code>a:1|2|3,b:4|5,c:6</code><br>
 * <p/>
 * The entry format is escaped, i.e. the separators and the escape character (defaults to <code>\</code>)
 * are preceded by the escape character.
 * <p/>
 * White space around attribute names and values is trimmed in the parsed result.
 */
public class FacetsCodec {
	private final char attributeSeparator;
	private final char valueSeparator;
	private final char entrySeparator;
	private final char escapeChar;
	/**
	 * The escape char is left out of this array; encodeString checks it separately, and
	 * decodeString handles it before consulting the array.
	 */
	private final char[] charsToEscape;

	public FacetsCodec() {
		this('\\', ':', '|', ',');
	}

	/**
	 * Pairwise check; each char must be distinct so that every reserved char has one meaning when
	 * decoding.
	 */
	private boolean allUnique(char... args) {
		for (int i = 0; i < args.length; i++) {
			for (int j = i + 1; j < args.length; j++) {
				if (args[i] == args[j]) {
					return false;
				}
			}
		}
		return true;
	}

	public FacetsCodec(char escapeChar, char attributeSeparator, char valueSeparator, char entrySeparator) {
		if (!allUnique(escapeChar, attributeSeparator, valueSeparator, entrySeparator)) {
			throw new IllegalArgumentException("All separators and the escape character must be different.");
		}

		this.escapeChar = escapeChar;
		this.attributeSeparator = attributeSeparator;
		this.valueSeparator = valueSeparator;
		this.entrySeparator = entrySeparator;
		charsToEscape = new char[]{this.attributeSeparator, this.valueSeparator, this.entrySeparator};
	}

	public String encodeMap(Map<String, List<String>> map) {
		StringBuilder sb = new StringBuilder();
		try {
			encodeMap(map, sb);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public void encodeMap(Map<String, List<String>> map, Appendable out) throws IOException {
		boolean first = true;
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {

			if (!first) {
				out.append(entrySeparator);
			}
			first = false;

			// Matches decodeMap, which also rejects an empty name.
			if (entry.getKey() == null || entry.getKey().length() == 0) {
				throw new IllegalArgumentException("Attribute names cannot be empty.");
			}
			encodeString(out, entry.getKey());

			// At least one value is required, since decoding expects the attribute separator after
			// each name.
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				throw new IllegalArgumentException("Attribute values cannot be empty.");
			}
			encodeValueList(out, entry.getValue());
		}
	}

	private void encodeString(Appendable out, String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == escapeChar || charInCharArray(c, charsToEscape)) {
				out.append(escapeChar);
			}
			out.append(c);
		}
	}

	private void encodeValueList(Appendable out, Collection<String> values) throws IOException {
		boolean first = true;
		for (String value : values) {
			if (value == null) {
				throw new IllegalArgumentException("Attribute values cannot be null.");
			}
			// With the defaults, name a and values 1 and 2 give a:1|2.
			out.append((first ? attributeSeparator : valueSeparator));
			first = false;
			encodeString(out, value);
		}
	}

	private static boolean charInCharArray(char c, char[] array) {
		for (char aChar : array) {
			if (c == aChar) {
				return true;
			}
		}
		return false;
	}

	public Map<String, List<String>> decodeMap(CharSequence encodedMap) {
		Map<String, List<String>> m = new HashMap<String, List<String>>();
		decodeMap(encodedMap, m);
		return m;
	}

	public void decodeMap(CharSequence encodedMap, Map<String, List<String>> result) {
		StringBuilder sb = new StringBuilder();
		List<String> values;
		int position = 0;
		int end = encodedMap.length();
		while (position < end) {
			// Reads the name up to the attribute separator or entry separator, leaving position on
			// that stop char or at end.
			position = decodeString(encodedMap, position, end, sb, attributeSeparator);
			// The name is trimmed, so a name made only of spaces fails the empty check.
			String attribute = sb.toString().trim();
			if (attribute.length() == 0) {
				throw new IllegalArgumentException("Attribute names cannot be empty.");
			}

			// An existing list is reused, so a:1,a:2 decodes to a mapped to [1, 2].
			values = result.get(attribute);
			if (values == null) {
				values = new ArrayList<String>();
				result.put(attribute, values);
			}

			// The name ran to the end of input or to the entry separator with no value part, as in a.
			if (position == end || encodedMap.charAt(position) == entrySeparator) {
				throw new IllegalArgumentException("Attribute value expected at position " + position + ".");
			}

			position = decodeValues(encodedMap, position, end, values, sb);
			// Steps over the entry separator that ended the values.
			position++;
		}
	}

	private int decodeValues(CharSequence encodedMap, int position, int end, List<String> values, StringBuilder sb) {
		// c is the stop char that ended the name; the loop runs until it reaches an entry
		// separator.
		char c = encodedMap.charAt(position);
		while (c != entrySeparator) {
			// The + 1 skips the separator in front of each value.
			position = decodeString(encodedMap, position + 1, end, sb, valueSeparator);
			values.add(sb.toString().trim());

			// End of input acts as an entry separator so the loop ends.
			c = position >= end ? entrySeparator : encodedMap.charAt(position);
		}
		return position;
	}

	private int decodeString(CharSequence encodedMap, int position, int end, StringBuilder sb, char separator) {
		sb.setLength(0);
		// End of input is read as an entry separator, which ends the loop.
		char c = position == end ? entrySeparator : encodedMap.charAt(position);
		while (c != separator && c != entrySeparator) {
			if (c == escapeChar) {
				position++;
				// A trailing escape char is dropped and reading stops at the end.
				if (position >= end) {
					return position;
				}
				c = encodedMap.charAt(position);
			}
			else if (charInCharArray(c, charsToEscape)) {
				throw new IllegalArgumentException("Illegal non-escaped char '" + c + "' at position" + position + ".");
			}

			sb.append(c);
			position++;
			c = position == end ? entrySeparator : encodedMap.charAt(position);
		}
		return position;
	}
}
