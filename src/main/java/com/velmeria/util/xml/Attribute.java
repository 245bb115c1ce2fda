/*
 * An XML attribute: its name and its value, both kept as given.
 */
package com.velmeria.util.xml;

public class Attribute {
  private final CharSequence name;
  private final CharSequence value;

  public Attribute(CharSequence name, CharSequence value) {
    this.name = name;
    this.value = value;
  }

  public CharSequence name() {
    return name;
  }

  public CharSequence value() {
    return value;
  }
}
