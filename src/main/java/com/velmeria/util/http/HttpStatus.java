/*
 * HTTP status codes that the request code compares against, each with its numeric code.
 */
package com.velmeria.util.http;

public enum HttpStatus {
  SERVICE_UNAVAILABLE(503);

  private final int code;

  HttpStatus(int code) {
    this.code = code;
  }

  public int code() {
    return code;
  }
}
