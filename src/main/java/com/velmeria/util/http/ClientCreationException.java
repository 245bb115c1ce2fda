/*
 * Checked exception declared by ClientFactory.create that wraps the underlying cause.
 */
package com.velmeria.util.http;

public class ClientCreationException extends Exception {

    private static final long serialVersionUID = -3119720777703268573L;

    public ClientCreationException(Throwable cause) {
        super(cause);
    }
}
