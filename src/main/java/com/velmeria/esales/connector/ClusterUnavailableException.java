package com.velmeria.esales.connector;

import java.io.IOException;

/**
 * This exception is thrown when the cluster to which the {@link Connector}
 * instance is connected is unavailable.
 *
 */
public class ClusterUnavailableException extends IOException {
	private static final long serialVersionUID = 8999792700356009920L;

    public ClusterUnavailableException() {
    }

	public ClusterUnavailableException(String message) {
		super(message);
	}

    public ClusterUnavailableException(String message, Exception cause) {
        super(message, cause);
    }
}
