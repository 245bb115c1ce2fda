/*
 * Test Response over a fixed body, given as a String encoded as UTF-8 or as a stream. Status code,
 * status message and the reader view throw UnsupportedOperationException, and close does nothing.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** Trivial unbuffered subclass of {@code Response} for testing.
 */
public class MockResponse extends Response {
  /**
   * Shared by every body accessor; bodyAsString consumes it, so later reads see only what is left.
   */
  InputStream streamBody;
  
  public MockResponse(String body) {
    streamBody = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
  }

  public MockResponse(InputStream body) {
    streamBody = body;
  }

  @Override
  public void close() throws IOException {
  }

  @Override
  public int statusCode() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String statusMessage() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String bodyAsString() throws IOException {
    return IOUtils.toString(streamBody, StandardCharsets.UTF_8);
  }

  @Override
  public Reader bodyAsReader() throws UnsupportedEncodingException {
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStream bodyAsStream() {
    return streamBody; 
  }

  @Override
  public InputStream bodyAsResponseClosingStream() {
    // Returns the same stream as bodyAsStream; closing it does not involve this response.
    return streamBody; 
  }
}
