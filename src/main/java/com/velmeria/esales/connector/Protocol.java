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
    abstract void notify(String action, Map<String, String> parameters, Map<String,String> attributes) throws IOException;

    /**
     * The transform's own exception type E passes through to the caller alongside IOException.
     */
    abstract <T, E extends Exception> T retrievePanel(String p, Map<String, String> parameters, Map<String, String> attributes, ResponseTransform<T, E> builder) throws IOException, E;

    abstract <T, E extends Exception> T retrieveDynamicPage(String p, Map<String, String> parameters, Map<String, String> attributes, String page, ResponseTransform<T, E> builder) throws IOException, E;

    abstract InputStream retrieveReport(String type, Map<String,String> attributes) throws IOException;
}
