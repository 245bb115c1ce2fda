/*
 * Escapes text by putting the escape character before each character in a configured set and
 * before the escape character itself; decoding drops that prefix again. The String-returning
 * methods write into a StringBuilder through the Appendable versions and rethrow any IOException
 * unchecked. Decoding takes whatever follows an escape literally, so decode(encode(s)) returns s.
 */
package com.velmeria.util.string;

import java.io.IOException;

/**
 * A class that encodes/decodes text by prefixing a set of characters
 * with an escape character ('\' by default).
 *
 */
public class TextCodec {
    
    private final char escapeChar;
    private final String charsToEscape;
    
    /** Creates a new text codec that uses '\' as escape character. */
    public TextCodec(String charsToEscape) {
       this(charsToEscape, '\\');
    }

    /**
     * Creates a new text codec, that will escape the characters in charsToEscape, and use escapeChar
     * as escape character.
     */
    public TextCodec(String charsToEscape, char escapeChar) {
       this.charsToEscape = charsToEscape;
       this.escapeChar = escapeChar;
    }
    
    /** Encodes the specified text sequence to a string. */
    public String encode(CharSequence s) {
        StringBuilder out = new StringBuilder();
        try {
            encode(s, out);
        } catch (IOException e) {
            throw new RuntimeException("Unexpected IO error", e);
        }
        return out.toString();
    }
    
    /** Encodes the specified text sequence to output */
    public void encode(CharSequence s, Appendable out) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The escape character is always escaped, even when it is not in charsToEscape, so
            // decoding can tell a literal one from a prefix. With charsToEscape "," and backslash
            // as escape, a,b\c encodes to a\,b\\c.
            if (charsToEscape.indexOf(c) != -1 || escapeChar == c) {
                out.append(escapeChar);
            }
            out.append(c);
        }
    }
    
    /** Decodes the specified text sequence to a string */
    public String decode(CharSequence s) {
        StringBuilder out = new StringBuilder();
        try {
            decode(s, out);
        } catch (IOException e) {
            throw new RuntimeException("Unexpected IO error", e);
        }
        return out.toString();
    }
    
    /** Decodes the specified text sequence to output */
    public void decode(CharSequence s, Appendable out) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Skips the escape and emits the next character unchanged, whatever it is. A lone
            // escape at the very end has nothing to take and is rejected.
            if (escapeChar == c) {
                i++;
                if (i >= s.length()) {
                    throw new IllegalArgumentException("Last character is an escape character: " + s);
                }                
                c = s.charAt(i);
            }
            out.append(c);
        }
    }
}
