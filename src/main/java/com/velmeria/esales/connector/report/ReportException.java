/*
 * Checked exception for report failures that always wraps an underlying cause, optionally with a
 * message.
 */
package com.velmeria.esales.connector.report;

public class ReportException extends Exception {
    private static final long serialVersionUID = -8614121181959564234L;

    public ReportException(Exception cause) {
        super(cause);
    }

    public ReportException(String message, Exception cause) {
        super(message, cause);
    }
}
