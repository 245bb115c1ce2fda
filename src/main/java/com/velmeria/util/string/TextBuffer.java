/*
 * A character sequence seen as the window [start, end) over a char array inherited from
 * CharacterBuffer, usable as both CharSequence and Appendable. The array-taking constructor and
 * set store the given array reference as the backing array. The append overloads delegate to
 * inherited four-argument append methods, passing this buffer as the target. subSequence returns
 * this for the full range and otherwise builds a new buffer over a copied array. hashCode and
 * equals look only at the characters inside the window.
 */
package com.velmeria.util.string;

/**
 * A mutable character sequence;
 * use for text that can be accessed on a character basis.
 *
 */
public class TextBuffer extends CharacterBuffer implements CharSequence, Appendable {
   
   public TextBuffer() {
   }
   
   public TextBuffer(char[] chars, int start, int end) {
      this.characters = chars;
      this.start = start;
      this.end = end;
   }
   
   public TextBuffer(int initialCapacity) {
      characters = new char[initialCapacity];
   }

   public TextBuffer set(char[] chars, int start, int end) {
      this.characters = chars;
      this.start = start;
      this.end = end;
      return this;
   }
   
   /**
    * Drops the array reference as well as the window, whereas clear keeps the array and only
    * empties the window.
    */
   public TextBuffer reset() {
      this.characters = null;
      this.start = 0;
      this.end = 0;
      return this;
   }
   
   public TextBuffer clear() {
      this.start = 0;
      this.end = 0;
      return this;
   }
   
   public TextBuffer append(CharSequence csq) {
      return append(csq, 0, csq.length(), this);
   }

   public TextBuffer append(CharSequence csq, int start, int end) {
      return append(csq, start, end, this);
   }

   /**
    * An empty source is skipped outright, so its characters array is never passed on; that array
    * may be null after reset.
    */
   public TextBuffer append(CharacterBuffer buffer) {
      if (buffer.start != buffer.end) {
         return append(buffer.characters, buffer.start, buffer.end, this);
      }
      else {
         return this;
      }
   }
   
   public TextBuffer append(char[] chars, int start, int end) {
       return append(chars, start, end, this);
   }

   public TextBuffer append(char c) {
      return append(c, this);
   }

   public int length() {
      return end - start;
   }

   /**
    * The index is relative to the window: index 0 reads characters[start], not characters[0].
    */
   public char charAt(int index) {
      if (index < 0) {
         throw new StringIndexOutOfBoundsException("index < 0");
      }
      if (index >= length()) {
         throw new StringIndexOutOfBoundsException("index >= length()");
      }
      return characters[start + index];
   }

   /**
    * A full-range request returns this same buffer, so later changes to it show in the result. A
    * zero-length range yields a fresh buffer with no array. When end is less than start, len is
    * negative and the result is empty.
    */
   public TextBuffer subSequence(int start, int end) {
      if (start == 0 && end == length()) {
         return this;
      }
      if (start < 0) { 
         throw new IndexOutOfBoundsException("start < 0");
      }
      if (end > length()) {
         throw new IndexOutOfBoundsException("end > length()");
      }
      
      TextBuffer sub = new TextBuffer();
      int len = end - start;
      if (len > 0) {
         sub.characters = new char[len];
         System.arraycopy(this.characters, this.start + start, sub.characters, 0, len);
         sub.start = 0;
         sub.end = len;
      }
      return sub;
   }

   public int hashCode() {
      int hashCode = 0;
      int len = length();
      if (len > 0) {
         int off = this.start;
         char val[] = this.characters;
         for (int i = 0; i < len; i++) {
             // Same recurrence as String.hashCode. A buffer holding "ab" hashes to 31*97+98 =
             // 3105, wherever its window sits in the array.
             hashCode = 31 * hashCode + val[off++];
         }
      }
      return hashCode;
   }
   
   public boolean equals(Object o) {
       if (o == this) {
           return true;
       }
       if (o instanceof TextBuffer) {
           TextBuffer that = (TextBuffer)o;
           // Lengths are compared first so the loop can walk both windows in step without running
           // past either. Only another TextBuffer can be equal, never a String or other
           // CharSequence.
           if (this.length() == that.length()) {
               char[] thisChars = this.characters;
               char[] thatChars = that.characters;
               int pos = this.start;
               for (int i = that.start; i < that.end; i++) {
                   if (thisChars[pos++] != thatChars[i]) {
                       return false;
                   }
               }
               return true;
           }
       }
       return false;
   }
}
