/*
 * Carries the remote error text that PanelContent.result() raises for a panel.
 */
package com.velmeria.esales.connector;

/**
 * Thrown to indicate that there was an error on the remote side.
 */
public class PanelException extends Exception {
    private static final long serialVersionUID = 930128332682113050L;
    PanelException(String msg) {
        super(msg);
    }
}
