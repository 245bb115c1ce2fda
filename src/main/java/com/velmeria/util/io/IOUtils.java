/*
 * Static stream helpers: read a whole stream or reader into a string, copy a stream, skip an exact
 * number of bytes, and close without throwing.
 */
package com.velmeria.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public final class IOUtils {

  private IOUtils() {
  }

  public static String toString(InputStream in, Charset charset) throws IOException {
    return new String(in.readAllBytes(), charset);
  }

  public static String toString(Reader reader) throws IOException {
    StringWriter w = new StringWriter();
    reader.transferTo(w);
    return w.toString();
  }

  /**
   * Copies until the end of in and returns the number of bytes copied; neither stream is closed.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return in.transferTo(out);
  }

  /**
   * Skips n bytes, reading where skip makes no progress, and stops early only at the end of the
   * stream. Returns the number of bytes skipped.
   */
  public static long skip(InputStream in, long n) throws IOException {
    long remaining = n;
    while (remaining > 0) {
      long s = in.skip(remaining);
      if (s <= 0) {
        if (in.read() < 0)
          break;
        s = 1;
      }
      remaining -= s;
    }
    return n - remaining;
  }

  /**
   * Closes c, ignoring a null c and any IOException.
   */
  public static void closeQuietly(Closeable c) {
    if (c == null)
      return;
    try {
      c.close();
    } catch (IOException ignore) {
      // nothing to do
    }
  }
}
