/*
 * Abstract HTTP client with abstract setters for timeouts and user credentials, and abstract GET,
 * POST and PUT calls that each take a path and an argument map. ClientFactory returns HttpClient
 * or HttpsClient instances of it. The one concrete method, getString, is built on getBytes, so it
 * inherits whatever timeout and error handling an implementation gives that call.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class Client {

    public abstract void setConnectionTimeout(int miliseconds);

    public abstract void setGetTimeout(int miliseconds);

    public abstract void setLongGetTimeout(int miliseconds);

    public abstract void setVeryLongGetTimeout(int miliseconds);

    public abstract void setPostTimeout(int miliseconds);

    public abstract void setPutTimeout(int miliseconds);

    public abstract void setUser(String user, String password);

    public abstract Reader getChars(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    public abstract InputStream getBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    public abstract InputStream getLongBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    public abstract InputStream getVeryLongBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    public abstract void postChars(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, Reader body) throws IOException;

    public abstract void postBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, InputStream body) throws IOException;

    public abstract InputStream postAndGetBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, InputStream body) throws IOException;

    public abstract void postBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, InputStream body, boolean chunked) throws IOException;

    public abstract void put(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException;

    /**
     * reads entire contents into a UTF-8 string.
     */
    public String getString(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException {
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try (InputStream inStream = getBytes(path, args)) {
            IOUtils.copy(inStream, outStream);
        }
        // The whole response is buffered in memory before decoding, so the body must fit in a byte
        // array. It is always decoded as UTF-8, whatever charset the response declares.
        return new String(outStream.toByteArray(), StandardCharsets.UTF_8);
    }
}
