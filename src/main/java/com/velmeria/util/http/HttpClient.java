/*
 * Plain HTTP client: a NetworkClient over an ordinary, not yet connected socket.
 */
package com.velmeria.util.http;

import java.net.Socket;

public class HttpClient extends NetworkClient {

  public HttpClient(String host, int port) {
    super(host, port);
  }

  @Override
  protected Socket createSocket() {
    return new Socket();
  }
}
