/*
 * Encodes a string-to-string map with two ListCodecs. Each entry becomes a two-element list
 * key=value, escaped by the entry codec, and the set codec joins these entry strings with the
 * outer separator, escaping them again. Decoding reverses this: it splits the outer list, then
 * requires each entry to split into exactly two parts. Encoding streams the entries through an
 * anonymous Iterable instead of building an intermediate list.
 */
package com.velmeria.util.string;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Decodes and encodes key-value pairs to a single string, using two levels of
 * a separated list.
 *
 * <p>
 * The character set contains three reserved characters:<br/>
 * <code>=</code> used separate key and value in each entry<br/>
 * <code>,</code> (separator) used to separate each key-value pair in the map<br/>
 * <code>\</code> (escape char) used to escape the reserved characters
 * </p>
 *
 * <p>
 * An example:
 * <code>key1=value1,key2=value2,key3=value3</code>
 * </p>
 *
 * @see com.velmeria.util.string.ListCodec
 */
public class MapCodec {
	private final ListCodec setCodec;
	private final ListCodec entryCodec;

	/**
	 * Creates a new map codec with separator ',' and escape char '\\'
	 */
	public MapCodec() {
		this(',');
	}

	/**
	 * Creates a new map codec with separator <i>separator</i> and escape char '\\'
	 *
	 * @param separator the separator char
	 */
	public MapCodec(char separator) {
		this(separator, '\\');
	}

	/**
	 * Creates a new map codec with separator <i>separator</i> and escape char <i>escapeChar</i>
	 *
	 * @param separator  the separator char
	 * @param escapeChar the escape char
	 */
	public MapCodec(char separator, char escapeChar) {
		if (separator == escapeChar) {
			throw new IllegalArgumentException("Separator must be different from the escape character");
		}

		// The entry codec always uses '=' and '\\'.
		entryCodec = new ListCodec('=', '\\');
		// The outer codec uses the caller's separator and escape char, independent of the fixed
		// inner pair.
		setCodec = new ListCodec(separator, escapeChar);
	}

	/**
	 * Encodes a map into a string.
	 *
	 * @param map the map to be encoded
	 * @return a String of encoded key-value pairs
	 */
	public String encodeMap(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		try {
			encodeMap(map, sb);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Encodes a map into an Appendable.
	 *
	 * @param map the map to be encoded
	 * @param out the appendable to write to
	 */
	public void encodeMap(final Map<String, String> map, Appendable out) throws IOException {
		// Each entry is encoded only when the set codec pulls it from the iterator.
		setCodec.encodeList(new Iterable<String>() {
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					Iterator<Map.Entry<String, String>> entryItr = map.entrySet().iterator();

					public boolean hasNext() {
						return entryItr.hasNext();
					}

					public String next() {
						Map.Entry<String, String> e = entryItr.next();
						return entryCodec.encodeList(e.getKey(), e.getValue());
					}

					public void remove() {
						// Removal goes through the map's entry-set iterator, so it removes from
						// the map itself.
						entryItr.remove();
					}
				};
			}
		}, out);
	}

	/**
	 * Decodes a string to a map of key-value pairs
	 *
	 * @param map The string to be decoded
	 * @return the decoded map.
	 */
	public Map<String, String> decodeMap(CharSequence map) {
		Map<String, String> m = new HashMap<String, String>();
		decodeMap(map, m);
		return m;
	}

	/**
	 * Decodes a CharSequence to a map.
	 *
	 * @param map    the string to be decoded
	 * @param result a map to fill with the key-value pairs from the decoded string
	 */
	public void decodeMap(CharSequence map, Map<? super String, ? super String> result) {
		// Empty input adds nothing to the result.
		if (map.length() > 0) {
			List<String> entries = setCodec.decodeList(map);
			for (String entry : entries) {
				List<String> keyValue = entryCodec.decodeList(entry);
				// An entry needs exactly one unescaped '='; a and a=b=c are both rejected.
				if (keyValue.size() != 2) {
					throw new IllegalArgumentException("Map entry cannot be parsed: " + entry);
				}

				// A repeated key keeps the later value, as Map.put replaces it.
				result.put(keyValue.get(0), keyValue.get(1));
			}
		}
	}
}
