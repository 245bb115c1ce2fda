/*
 * Test ClientFactory that hands out one shared MockClient and sets its ssl flag on each create
 * call; register installs the factory.
 */
package com.velmeria.util.http;

public class MockClientFactory extends ClientFactory {

  public final MockClient client;

  public MockClientFactory(MockClient client) {
    this.client = client;
  }

  public void register() {
    setInstance(this);
  }

  @Override
  public Client create(String host, int port, boolean useSsl) {
    client.setSsl(useSsl);
    return client;
  }
}
