package com.velmeria.esales.connector;

import java.io.IOException;

/**
 * Thrown by the {@link LoadBalancer} when the {@link Connector}
 * is allowed to retry the request since the previous operation can be assumed
 * to not have been executed.
 */
class AllowedRetryException extends Exception {
    private final IOException innerException;

    /**
     * @param innerException the exception that marks that it is allowed to retry.
     */
    public AllowedRetryException(IOException innerException) {
        super(innerException);
        this.innerException = innerException;
    }

    /**
     * @return the exception that marks that it is allowed to retry.
     */
    public IOException getInnerException() {
        return innerException;
    }
}
