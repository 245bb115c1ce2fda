/*
 * Thrown for status codes outside 200–599, carrying the code, the status message and any body
 * text.
 */
package com.velmeria.util.http;

public class UnrecognizedStatusException extends RequestFailedException {

	private static final long serialVersionUID = 4798380183099088892L;

	public UnrecognizedStatusException(String msg, String body) {
		super(msg, body);
	}

	public UnrecognizedStatusException(int statCode, String statMsg, String body) {
		super(statCode, statMsg, body);
	}

}
