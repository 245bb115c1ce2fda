/*
 * Declares the transport operations a connector needs: sending a notification, fetching a panel or
 * dynamic page and turning the response into a caller's type through a ResponseTransform, and
 * opening a report as a raw stream.
 */
package com.velmeria.esales.connector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

abstract class Protocol {
    abstract void notify(String type, Map<String, String> arguments, Map<String,String> headers) throws IOException;

    /**
     * The transform's own exception type E passes through to the caller alongside IOException.
     */
    abstract <T, E extends Exception> T retrievePanel(String type, Map<String, String> arguments, Map<String, String> headers, ResponseTransform<T, E> transform) throws IOException, E;

    abstract <T, E extends Exception> T retrieveDynamicPage(String type, Map<String, String> arguments, Map<String, String> headers, String body, ResponseTransform<T, E> transform) throws IOException, E;

    abstract InputStream retrieveReport(String type, Map<String,String> arguments) throws IOException;
}
