/*
 * Forwards every request to a SharedFakeRequestExecutor built by the constructor, either empty or
 * from a map of fake servers keyed by authority.
 */
package com.velmeria.util.http;

import java.util.Map;

/**
 * An in memory implementation of request executor for testing purposes,
 * delegating to a {@link SharedFakeRequestExecutor} that lets a test define
 * <em>fake servers</em>.
 * 
 * @deprecated use {@link SharedFakeRequestExecutor} instead!
 */
@Deprecated
public class MockRequestExecutor extends RequestExecutor implements AutoCloseable {
  private final SharedFakeRequestExecutor executor;

  /** @deprecated */
  @Deprecated
  public MockRequestExecutor(Map<? extends Authority, FakeServer> servers) {
    this.executor = new SharedFakeRequestExecutor(servers);
  }

  /** @deprecated */
  @Deprecated
  public MockRequestExecutor() {
    this.executor = new SharedFakeRequestExecutor();
  }

  /** @deprecated */
  @Deprecated
  public void addFakeServer(Authority cp, FakeServer fs) {
    // Servers added later go to the same delegate, so they apply to later requests.
    this.executor.addFakeServer(cp, fs);
  }

  /** @deprecated */
  @Override
  @Deprecated
  public void setUserAgent(String userAgent) {
  }

  @Override
  @Deprecated
  public Response execute(Request req, Authority server)
  throws RequestException {
    return executor.execute(req, server);
  }

  @Override
  @Deprecated
  public Response executeWithRetries(Request req, Authority server, long retryTimeout)
  throws RequestException {
    // Only the request and the server are passed on.
    return executor.executeWithRetries(req, server);
  }

  @Override
  @Deprecated
  public void close() throws Exception {
    executor.close();
  }
}
