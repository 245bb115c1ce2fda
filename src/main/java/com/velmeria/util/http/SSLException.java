/*
 * Request failure that wraps an underlying exception as its cause.
 */
package com.velmeria.util.http;

public class SSLException extends RequestException {
  private static final long serialVersionUID = 6590929605874471528L;

  public SSLException(String message, Exception cause) {
    super(message, cause);
  }
}
