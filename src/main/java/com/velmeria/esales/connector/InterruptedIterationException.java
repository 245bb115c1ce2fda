/*
 * Unchecked exception whose constructors pass a message, a cause, or both straight to
 * RuntimeException.
 */
package com.velmeria.esales.connector;

public class InterruptedIterationException extends RuntimeException {

	public InterruptedIterationException(String message, Exception cause) {
        super(message, cause);
    }

    public InterruptedIterationException(String message) {
        super(message);
    }

    public InterruptedIterationException(Exception cause) {
        super(cause);
    }
}
