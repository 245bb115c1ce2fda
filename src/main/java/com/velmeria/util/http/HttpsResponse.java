/*
 * Holds a successful HTTPS reply: the status code and message plus the open body stream. Each body
 * accessor hands out or wraps that same stream, so reading through one consumes it for the others.
 * All accessors throw IllegalStateException once close has run. close drains whatever is left and
 * closes the stream, and a second call does nothing.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.IOUtils;
import com.velmeria.util.io.stream.ClosingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class HttpsResponse extends Response {
  private final int statusCode;
  private final String statusMessage;
  /**
   * Set to null by close; the closed flag, not this field, guards the accessors.
   */
  private InputStream inputStream = null;
  private boolean closed = false;

  /**
   * Constructor.
   *
   * @param statusCode HTTP status code.
   * @param statusMessage HTTP status message.
   * @param inputStream the response body.
   */
  public HttpsResponse(int statusCode, String statusMessage, InputStream inputStream) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.inputStream = inputStream;
  }
  /** {@inheritDoc} **/
  @Override
  public int statusCode() {
    return statusCode;
  }

  /** {@inheritDoc} **/
  @Override
  public String statusMessage() {
    return statusMessage;
  }

  /** {@inheritDoc} **/
  @Override
  public String bodyAsString() throws IOException {
    if (closed) throw new IllegalStateException("Response body cannot be retrieved after close.");
    return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
  }

  /** {@inheritDoc} **/
  @Override
  public Reader bodyAsReader() throws UnsupportedEncodingException {
    if (closed) throw new IllegalStateException("Response body cannot be retrieved after close.");
    return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
  }

  /** {@inheritDoc} **/
  @Override
  public InputStream bodyAsStream(){
    if (closed) throw new IllegalStateException("Response body cannot be retrieved after close.");
    return inputStream;
  }

  /** {@inheritDoc} **/
  @Override
  public InputStream bodyAsResponseClosingStream(){
    if (closed) throw new IllegalStateException("Response body cannot be retrieved after close.");
    // Wraps the shared stream in a ClosingInputStream that is given this response.
    return new ClosingInputStream(inputStream, this, this);
  }

  /**
   * Reads the remaining body, then closes the stream.
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException{
    if(!closed){
      try{
        // Failures while draining are ignored so that the stream is still closed.
        exhaustStream(inputStream);
      }catch(IOException ignore){
      }
      
      try{
        inputStream.close();
      }finally{
        // Runs even if closing fails, so the response counts as closed and later calls to close do
        // nothing.
        inputStream = null;
        closed = true;
      }
    }
  }

  /**
   * Reads byte by byte until -1; the bodies from HttpsRequestExecutor are buffered, so each read
   * does not go to the network.
   */
  private void exhaustStream(InputStream is) throws IOException {
    int c;
    do{
      c = is.read();
    }while(c >= 0);
  }
}
