/*
 * Read-only view of one record: element text by element name, plus record-level and per-element
 * attributes. The typed getters build on get and has.
 */
package com.velmeria.util.xml;

import java.util.Map;

public abstract class Record {
   
   public abstract Map<String, String> attributes();
   
   public abstract Map<String, String> elements();
   
   public abstract Map<String, String> attributes(String element);
   
   public boolean has(String element) {
      return elements().containsKey(element);
   }
   
   public String get(String element) {
      return elements().get(element);
   }
   
   /**
    * Falls back only when the value is null, so an element present with empty text returns ""
    * rather than the default.
    */
   public String get(String element, String defaultValue) {
      String value = get(element);
      return (value != null) ? value : defaultValue;
   }
   
   public boolean getBoolean(String element) {
       // A missing element parses as false, as does any text other than a case-insensitive "true".
       return Boolean.parseBoolean(get(element));
   }
   
   public boolean getBoolean(String element, boolean defaultValue) {
       // Defaults are chosen by presence, not by content. A present but unparsable element still
       // goes on to parse, and for the numeric getters it throws NumberFormatException.
       return has(element) ? getBoolean(element) : defaultValue;
   }
   
   public byte getByte(String element) {
       // The byte, short, int and long getters throw NumberFormatException for a missing element
       // or non-numeric text.
       return Byte.parseByte(get(element));
   }
   
   public byte getByte(String element, byte defaultValue) {
       return has(element) ? getByte(element) : defaultValue;
   }
   
   public short getShort(String element) {
       return Short.parseShort(get(element));
   }
   
   public short getShort(String element, short defaultValue) {
       return has(element) ? getShort(element) : defaultValue;
   }
   
   public int getInt(String element) {
       return Integer.parseInt(get(element));
   }
   
   public int getInt(String element, int defaultValue) {
       return has(element) ? getInt(element) : defaultValue;
   }
   
   public long getLong(String element) {
       return Long.parseLong(get(element));
   }
   
   public long getLong(String element, long defaultValue) {
       return has(element) ? getLong(element) : defaultValue;
   }
   
   public float getFloat(String element) {
       // The float and double getters throw instead of returning a default when the element is
       // missing.
       return Float.parseFloat(get(element));
   }
   
   public float getFloat(String element, float defaultValue) {
       return has(element) ? getFloat(element) : defaultValue;
   }
   
   public double getDouble(String element) {
       return Double.parseDouble(get(element));
   }
   
   public double getDouble(String element, double defaultValue) {
       return has(element) ? getDouble(element) : defaultValue;
   }
   
   public char getChar(String element) {
       String v = get(element);
       // Only one-character text is accepted. A missing element leaves v null, so v.length()
       // throws NullPointerException.
       if (v.length() == 1) {
           return v.charAt(0);
       }
       else {
           throw new RuntimeException("Value is not a single character: " + v);
       }
   }
   
   public char getChar(String element, char defaultValue) {
       return has(element) ? getChar(element) : defaultValue;
   }
   
   public String toString() {
      return elements().toString();
   }
}
