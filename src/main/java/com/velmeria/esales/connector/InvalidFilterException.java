/*
 * Unchecked exception the filter constructors throw for missing or malformed operands.
 */
package com.velmeria.esales.connector;

public class InvalidFilterException extends RuntimeException {

	private static final long serialVersionUID = 8112404287321786709L;

	public InvalidFilterException(String message) {
        super(message);
    }
}
