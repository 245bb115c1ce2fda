/*
 * Builds an exclusive upper bound for a prefix range by raising the last char of the start string
 * by one, so "abc" yields "abd". An empty start yields a one-character string of
 * Character.MAX_VALUE.
 */
package com.velmeria.util.string;

public class Truncated {
   private Truncated() {
        // prevents instantiation
    }
   
   /** Computes an artificial end-of-range value for the specified start of a range. */
   public static String endOfRange(String startOfRange) {
       int len = startOfRange.length();
       if (len > 0) {
           // FIXME Handle surrogate pairs!
           char[] t = new char[len];
           for (int i = 0; i < len - 1; i++) {
               t[i] = startOfRange.charAt(i);
           }
           // Every character but the last is copied unchanged; only this final char is
           // incremented.
           t[len-1] = (char)(startOfRange.charAt(len-1)+1);
           return new String(t);
       }
       else {
           return String.valueOf(Character.MAX_VALUE);
       }
   }
}
