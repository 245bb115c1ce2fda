/*
 * Reports a response that could not be parsed; the underlying failure is attached as the cause so
 * it stays inspectable.
 */
package com.velmeria.esales.connector;

/**
 * Thrown when the response from the server could not be parsed
 * properly.
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = -2094827820934636750L;

  public ParseException(String message, Exception cause) {
    super(message);
    initCause(cause);
  }
}
