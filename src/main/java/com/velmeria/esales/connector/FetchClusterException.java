/*
 * Checked exception with a message and an optional cause, constructible only within this package.
 */
package com.velmeria.esales.connector;

public class FetchClusterException extends Exception {
  private static final long serialVersionUID = -1834832656659043280L;

  FetchClusterException(String message) { super(message); }
  FetchClusterException(String message, Exception cause) { super(message, cause); }
}
