/*
 * Checks characters against the code point ranges XML 1.0 allows, with separate versions for char
 * arrays, CharSequences and groups of argument strings. The array and sequence versions join
 * UTF-16 surrogate pairs into code points before testing them.
 */
package com.velmeria.util.xml;

public class XmlValidation {
    /**
     * Allows tab, LF, CR, 0x20 to 0xD7FF, 0xE000 to 0xFFFD and 0x10000 to 0x10FFFF. Lone surrogate
     * values, 0xFFFE, 0xFFFF and controls such as 0x0B are rejected.
     */
    public static boolean validXMLCodePoint(int c) {
        return c == 0x09 || c == 0x0a || c == 0x0d ||
                (c >= 0x20 && c <= 0xd7ff) ||
                (c >= 0xe000 && c <= 0xfffd) ||
                (c >= 0x10000 && c <= 0x10ffff);
    }

    /**
     * end is exclusive. A high surrogate is held until the next char, which must be a low
     * surrogate; the pair is then tested as one code point. A lone low surrogate, or a high
     * surrogate left at the end, fails because surrogate values are outside every allowed range. 0
     * works as the "none held" marker because it is never a high surrogate.
     */
    public static boolean validXMLChars(char[] chars, int start, int end) {
        int cPos = start;
        char highSurrogate = 0x0;
        while (cPos < end) {
            if (highSurrogate != 0x0) {
                if (!Character.isLowSurrogate(chars[cPos])) {
                    return false;
                }
                if (!validXMLCodePoint(Character.toCodePoint(highSurrogate, chars[cPos]))) {
                    return false;
                }
                highSurrogate = 0x0;
            } else if (Character.isHighSurrogate(chars[cPos])) {
                highSurrogate = chars[cPos];
            } else {
                if (!validXMLCodePoint(chars[cPos])) {
                    return false;
                }
            }
            ++cPos;
        }
        return (highSurrogate == 0x0 || validXMLCodePoint(highSurrogate));
    }

    /**
     * Same check as validXMLChars, applied to the whole sequence.
     */
    public static boolean validXMLCharSequence(CharSequence charSequence) {
        int cPos = 0;
        char highSurrogate = 0x0;
        while (cPos < charSequence.length()) {
            char c = charSequence.charAt(cPos);
            if (highSurrogate != 0x0) {
                if (!Character.isLowSurrogate(c)) {
                    return false;
                }
                if (!validXMLCodePoint(Character.toCodePoint(highSurrogate, c))) {
                    return false;
                }
                highSurrogate = 0x0;
            } else if (Character.isHighSurrogate(c)) {
                highSurrogate = c;
            } else {
                if (!validXMLCodePoint(c)) {
                    return false;
                }
            }
            ++cPos;
        }
        return (highSurrogate == 0x0 || validXMLCodePoint(highSurrogate));
    }

    /**
     * Null arguments are skipped and count as valid; no arguments gives true.
     */
    public static boolean validXMLArguments(String... args) {
        for (String arg : args) {
            if (arg != null && ! validXMLCharSequence(arg)) {
                return false;
            }
        }
        return true;
    }

    public static boolean validXMLArguments(Iterable<String> args) {
        for (String arg : args) {
            if (arg != null && ! validXMLCharSequence(arg)) {
                return false;
            }
        }
        return true;
    }
}
