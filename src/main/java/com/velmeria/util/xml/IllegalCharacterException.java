/*
 * Unchecked exception that carries only a message, with no position or cause.
 */
package com.velmeria.util.xml;

/** Thrown when information cannot be decoded by some component.
  *
  */
public class IllegalCharacterException extends RuntimeException {
	
    private static final long serialVersionUID = 194482326380413054L;

	public IllegalCharacterException(String message) {
		super(message);
	}
}
