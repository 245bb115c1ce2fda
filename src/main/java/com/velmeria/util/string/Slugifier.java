/*
 * Turns a name into a lowercase slug made of ASCII letters, digits, underscores and single
 * hyphens. slugify runs a fixed pipeline, and two private helpers handle character mapping and
 * edge trimming. A null name passes through as null.
 */
package com.velmeria.util.string;

/**
 * Generates a slug from a name.
 *
 */
public class Slugifier {

	/**
	 * Prepares the specified name by lowercasing it, replacing special characters and removing non-word characters.
	 *
     * <ul>
     * <li>The input is lowercased.</li>
     * <li>All accented characters are replaced with its base form.</li>
     * <li>All non-word characters are replaced with a <code>-</code>.</li>
     * <li>Multiple <code>-</code> characters are replaced with a single <code>-</code>.</li>
     * <li>Starting and ending <code>-</code> characters are removed.</li>
     * <li>If the slug starts with a digit, an underscore is prepended.</li>
     * </ul>
     *
	 * @param name the name to slugify
	 * @return the beautified name
	 */
	public static String slugify(String name) {
		if (name == null) {
			return null;
		}
		name = name.toLowerCase();

		// replace all accented characters by a normal form
		name = replaceChars(name, "àáäåâèéëêìíïîòóöôùúüûñç", "aaaaaeeeeiiiioooouuuunc");

		// Underscore survives because it is in the kept class. Any other character becomes a
		// hyphen, including whitespace and accented letters missing from the map. Example: "Café
		// Olé!" maps to "cafe ole!", becomes "cafe-ole-" here, and becomes "cafe-ole" after
		// stripping.
		name = name.replaceAll("[^_a-z0-9]", "-");  // replace all non word chars by '-' to prepare for next step
		name = name.replaceAll("-+", "-");

		name = strip(name, '-');
		// "2nd-place" becomes "_2nd-place". Stripping runs first so that a leading hyphen cannot
		// hide the digit.
		if (name.matches("^[0-9].*")) {             // do not allow slug with digits at the beginning
			name = "_" + name;
		}
		return name;
	}

	/**
	 * Removes every leading and trailing occurrence of ch. The end scan stops at start, so an
	 * all-ch input such as "---" yields the empty string instead of crossing indexes.
	 */
	private static String strip(String name, char ch) {
		int start = 0;
		char[] chars = name.toCharArray();
		while (start < name.length() && chars[start] == ch) {
			start++;
		}
		int end = name.length() - 1;
		while (end >= start && chars[end] == ch) {
			end--;
		}
		name = name.substring(start, end + 1);
		return name;
	}

	/**
	 * Maps each character found in searchChars to the character at the same index in replaceChars,
	 * so replaceChars needs at least as many characters as searchChars. Characters not in the
	 * search set are copied unchanged.
	 */
	private static String replaceChars(String name, String searchChars, String replaceChars) {
		StringBuilder sb = new StringBuilder();
		for (char ch : name.toCharArray()) {
			int index = searchChars.indexOf(ch);
			if (index >= 0) {
				sb.append(replaceChars.charAt(index));
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

}
