/*
 * Fetches a panel's content for one session and returns it either parsed or as the raw XML body.
 * Every retrieval goes through the static retrieveContent, which builds the arguments from the
 * session, adds market and customer key headers, and hands the request and a response transform to
 * the protocol. Calls for the same session are serialized by locking on the session object. The
 * transform decides the result type: a parser for panel content, or the identity transform for the
 * raw stream.
 */
package com.velmeria.esales.connector;

import com.velmeria.panel.Path;
import com.velmeria.util.http.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Panel {
    /**
     * Safe to share because arguments only reads the caller's map with containsKey and putAll.
     */
    private static final Map<String, String> EMPTY_ARGS = Collections.emptyMap();
    private final Protocol protocol;
    private final Session session;
    private final Path path;
    private final PanelContentTransform panelContentTransform;

    Panel(Protocol protocol, Session session, Path path) {
        this.path = path;
        this.session = session;
        this.protocol = protocol;
        // The transform is built once per panel and reused, since it holds only the path.
        this.panelContentTransform = new PanelContentTransform(path);
    }

    /**
     * Retrieve the panel.
     *
     * @return a PanelContent object representing the result.
     * @exception IOException If retrieval fails.
     * @exception ParseException If result content cannot be parsed.
     */
    public final PanelContent retrieveContent() throws IOException, ParseException {
        return retrieveContent(EMPTY_ARGS);
    }

    /**
     * Retrieve the panel.
     *
     * @param arguments the arguments (c.f. query string).
     * @return a PanelContent object representing the result.
     * @exception IOException If retrieval fails.
     * @exception ParseException If result content cannot be parsed.
     * @throws IllegalArgumentException if the "session_key" argument is specified.
     */
    public PanelContent retrieveContent(Map<String, String> arguments) throws IOException, ParseException {
        return Panel.retrieveContent(session, protocol, path.toString(), arguments, panelContentTransform);
    }

    /**
     * Retrieve the panel.
     *
     * @param arguments the arguments (c.f. query string).
     * @return Input stream pointing to the returned response's body.
     * @exception IOException If retrieval fails.
     * @throws IllegalArgumentException if the "session_key" argument is specified.
     */
    public InputStream retrieveContentAsXml(Map<String, String> arguments) throws IOException {
        // The identity transform leaves the response open so its body can be returned as a stream.
        return retrieveContent(session, protocol, path.toString(), arguments, LoadBalancer.IDENTITY_TRANSFORM).bodyAsResponseClosingStream();
    }

    static <T, E extends Exception> T retrieveContent(Session session, Protocol protocol, String path,
                                                      Map<String, String> arguments, ResponseTransform<T, E> transform) throws IOException, E {
        // Arguments are built before taking the lock, so a reserved session_key is rejected
        // without waiting on other calls for the session.
        ArgMap args = arguments(session, arguments);
        // Holding the session lock across the whole request keeps requests for one session from
        // overlapping.
        synchronized (session) {
            Map<String, String> headers = propertyHeaders(session);
            return protocol.retrievePanel(path, args, headers, transform);
        }
    }

    static ArgMap arguments(Session session, Map<String, String> arguments) {
        // session_key is reserved because it is always filled from the session.
        if (arguments.containsKey("session_key")) {
            throw new IllegalArgumentException("Argument session_key is reserved and must not be specified.");
        }
        final ArgMap args = new ArgMap();
        args.put("session_key", session.key());
        // A negative timestamp means none is set; for example 0 is sent as "0", while -1 sends
        // nothing.
        if(session.timestamp >= 0) {
            args.put("timestamp_for_testing", Long.toString(session.timestamp));
        }
        // Caller arguments are added last, after the session key and timestamp.
        args.putAll(arguments);
        return args;
    }

    /**
     * Builds a new mutable map on each call; with no market and no customer key the map is empty.
     */
    static Map<String, String> propertyHeaders(Session session) {
        final Map<String, String> headers = new HashMap<>();
        if (session.market() != null) headers.put("eSales-market", session.market());
        if (session.customerKey() != null) headers.put("eSales-customer_key", session.customerKey());
        return headers;
    }

    static class PanelContentTransform implements ResponseTransform<PanelContent, ParseException> {
        private final Path path;

        public PanelContentTransform(Path path) {
            this.path = path;
        }

        @Override
        public PanelContent apply(Response response) throws AllowedRetryException, ParseException {
            try {
                InputStream is = response.bodyAsResponseClosingStream();
                try {
                    PanelParser parser = new PanelParser(path);
                    return parser.parse(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignore) {
                            // failures while closing the stream are ignored
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException while reading the body is wrapped in AllowedRetryException; a
                // ParseException passes through unchanged.
                throw new AllowedRetryException(e);
            }
        }
    }

}
