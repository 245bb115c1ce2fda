/*
 * Passes reads to an inner stream but ignores close, so that whoever owns the inner stream
 * decides when it is closed.
 */
package com.velmeria.util.io.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NonClosingInputStream extends FilterInputStream {

  public NonClosingInputStream(InputStream in) {
    super(in);
  }

  @Override
  public void close() {
    // the owner of the inner stream closes it
  }
}
