/*
 * Base of the exceptions for a request that could not be sent or answered. It is an IOException,
 * so callers that handle I/O failures also handle failed requests.
 */
package com.velmeria.util.http;

import java.io.IOException;

public class RequestException extends IOException {
  private static final long serialVersionUID = 2871049306137511028L;

  public RequestException(String message) {
    super(message);
  }

  public RequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
