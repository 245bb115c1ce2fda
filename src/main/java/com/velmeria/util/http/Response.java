/*
 * Base for an HTTP reply that must be closed, plus a checker for a line-based status protocol in a
 * body.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public abstract class Response implements Closeable {

  public abstract int statusCode();
  public abstract String statusMessage();

  public abstract String bodyAsString() throws IOException;
  public abstract Reader bodyAsReader() throws UnsupportedEncodingException;
  public abstract InputStream bodyAsStream();
  public abstract InputStream bodyAsResponseClosingStream();

  public void checkBody() throws IOException {
    checkBody(bodyAsStream());
  }

  @Override
  public abstract void close() throws IOException;

  /**
   * Reads trimmed lines and skips "working" lines. "success" returns. "fail" reads one more line:
   * if it is "busy", it throws BusyClusterIOException with the remaining text; if it is missing,
   * it throws a generic failure; otherwise the message is that line plus the rest. An end of
   * stream before any verdict, or any other line, throws IOException. For example,
   * "working\nworking\nsuccess" returns normally.
   */
  public static void checkBody(InputStream bodyAsStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(bodyAsStream, StandardCharsets.UTF_8));
    while (true) {
      String line = reader.readLine();
      if (line == null) {
        throw new IOException("Lost connection with server.");
      }
      line = line.trim();
      switch (line) {
        case "success":
          return;
        case "fail":
          String next = reader.readLine();
          String message = IOUtils.toString(reader);
          if ("busy".equals(next)) {
            throw new BusyClusterIOException(message);
          }
          if (next == null) {
            throw new IOException("Task failed in server.");
          } else {
            throw new IOException(String.format("%s\n%s", next, message));
          }
        case "working":
          continue;
        default:
          throw new IOException("Unexpected response: " + line);
      }
    }
  }

  public static class BusyClusterIOException extends IOException {

    public BusyClusterIOException(String message) {
      super(message);
    }
  }

}
