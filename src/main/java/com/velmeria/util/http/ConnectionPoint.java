/*
 * Deprecated alias of Authority that takes only a host and port.
 */
package com.velmeria.util.http;

@Deprecated
public class ConnectionPoint extends Authority {
    public ConnectionPoint(String host, int port) {
        super(host, port);
    }
}
