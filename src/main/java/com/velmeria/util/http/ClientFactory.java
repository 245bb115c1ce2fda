/*
 * Shared factory that returns an HTTPS or plain HTTP client for a host and port. The
 * package-private setInstance replaces the shared instance for code in this package.
 */
package com.velmeria.util.http;

public class ClientFactory {

    ClientFactory() {
    }

    private static ClientFactory INSTANCE = new ClientFactory();

    public static ClientFactory instance() {
        return INSTANCE;
    }

    static void setInstance(ClientFactory instance) {
        INSTANCE = instance;
    }

    public Client create(String host, int port, boolean useSsl) throws ClientCreationException {
        if (useSsl) {
            return new HttpsClient(host, port);
        } else {
            return new HttpClient(host, port);
        }
    }
}
