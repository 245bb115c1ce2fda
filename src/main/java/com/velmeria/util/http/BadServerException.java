/*
 * Request-failure subtype built from a message or from a status code and text, in both cases with
 * the response body.
 */
package com.velmeria.util.http;

public class BadServerException extends RequestFailedException {

    private static final long serialVersionUID = -3857001685914003635L;

    public BadServerException(String msg, String body) {
        super(msg, body);
    }

    public BadServerException(int statCode, String statMsg, String body) {
        super(statCode, statMsg, body);
    }
}
