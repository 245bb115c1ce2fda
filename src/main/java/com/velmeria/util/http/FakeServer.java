/*
 * Abstract responder that turns a Request into a Response. The protected accessors read the
 * request's path, method and arguments. The overload that takes a body ignores it and delegates,
 * and close does nothing unless overridden.
 */
package com.velmeria.util.http;

import java.io.InputStream;
import java.util.Map;

public abstract class FakeServer implements AutoCloseable {

    public abstract Response respond(Request req) throws RequestException;

    protected String getPath(Request req) {
        return req.path;
    }

    protected Method getMethod(Request req) {
        return req.method;
    }

    protected Map<String,String> getArguments(Request req) {
        return req.args;
    }

    @Override
    public void close() throws Exception {}

    public Response respond(Request req, InputStream body) throws RequestException {
        return respond(req);
    }
}
