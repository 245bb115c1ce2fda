/*
 * Routes requests in memory to FakeServer objects looked up by Authority, with no network
 * involved.
 */
package com.velmeria.util.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class SharedFakeRequestExecutor {
  private final Map<Authority, FakeServer> servers = new HashMap<>();

  SharedFakeRequestExecutor(Map<? extends Authority, FakeServer> servers) {
    this();
    this.servers.putAll(servers);
  }

  SharedFakeRequestExecutor() {
  }

  /**
   * Adding the same Authority again replaces the earlier server.
   */
  void addFakeServer(Authority locator, FakeServer implementation) {
    servers.put(locator, implementation);
  }

  public Response execute(Request req, Authority server) throws RequestException {
    // The rewind check comes before the server lookup, so a used-up body fails with
    // ResendException even for an unknown server.
    if (req.body != null && !req.body.rewind()) {
      throw new ResendException("Cannot send request again since request body is consumed from previous attempts.");
    }
    FakeServer fs = servers.get(server);
    if (fs == null) {
      throw new NetException("There is no server " + server + ".");
    }
    if (req.body != null) {
      // The whole body is buffered into a byte array before the fake server sees it. An
      // IOException while copying becomes a NetException.
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try {
        req.body.sendTo(body);
        return fs.respond(req, new ByteArrayInputStream(body.toByteArray()));
      } catch (IOException e) {
        throw new NetException(e);
      }
    } else {
      return fs.respond(req);
    }
  }

  /**
   * Makes a single attempt; no retries are made.
   */
  public Response executeWithRetries(Request req, Authority server) throws RequestException {
    return execute(req, server);
  }

  public void close() throws Exception {
    for (FakeServer server : servers.values()) {
      server.close();
    }
  }
}
