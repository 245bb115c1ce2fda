/*
 * Checked exception whose message is the given text prefixed with "Invalid controller setting: ",
 * constructible only within this package.
 */
package com.velmeria.esales.connector;

/**
 * Exception class for errors related to the configuration of the controller.
 */
@Deprecated
public class ControllerConfigurationException extends Exception {

	private static final long serialVersionUID = 930128332682112050L;
	
	ControllerConfigurationException(String msg) {
		super("Invalid controller setting: " + msg);
	}
}
