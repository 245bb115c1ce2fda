/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.velmeria.esales.connector;

public class MissingSubpanelException extends Exception {

	public MissingSubpanelException(String message) {
		super(message);
	}
}
