/*
 * Thrown when a request cannot be sent again because its body cannot be rewound.
 */
package com.velmeria.util.http;

public class ResendException extends RequestException {
  private static final long serialVersionUID = -2070109256591836171L;

  public ResendException(String message) {
    super(message);
  }
}
