/*
 * HTTPS client: a NetworkClient over a not yet connected socket from the default SSL socket
 * factory, so the handshake follows the connect that NetworkClient makes.
 */
package com.velmeria.util.http;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class HttpsClient extends NetworkClient {

  public HttpsClient(String host, int port) {
    super(host, port);
  }

  @Override
  protected Socket createSocket() throws IOException {
    return SSLSocketFactory.getDefault().createSocket();
  }
}
