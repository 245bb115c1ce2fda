/*
 * Request-failure subtype built from a message or from a status code and text, each together with
 * the response body.
 */
package com.velmeria.util.http;

public class BadRequestException extends RequestFailedException {

    private static final long serialVersionUID = -7278662306655336535L;

    public BadRequestException(String msg, String body) {
        super(msg, body);
    }

    public BadRequestException(int statCode, String statMsg, String body) {
        super(statCode, statMsg, body);
    }
}
