/*
 * Checked exception thrown by Unit.forSymbol when a string matches no unit symbol; its message
 * quotes the rejected input.
 */
package com.velmeria.esales.connector.time;

/**
 * Exception thrown when the interval character is unknown.
 * 
 */
public class UnknownUnitException extends Exception {

	private static final long serialVersionUID = 8793541313520426067L;

	/**
	 * Constructor.
	 * 
	 * @param unit
	 *            The unknown unit character.
	 */
	public UnknownUnitException(String unit) {
		super("Unknown unit: " + unit + ".");
	}
}
