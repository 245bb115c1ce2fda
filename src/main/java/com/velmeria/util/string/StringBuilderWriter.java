/*
 * A Writer that appends to a StringBuilder: the AppendableWriter for that one destination.
 */
package com.velmeria.util.string;

public class StringBuilderWriter extends AppendableWriter {

  public StringBuilderWriter(StringBuilder sb) {
    super(sb);
  }
}
