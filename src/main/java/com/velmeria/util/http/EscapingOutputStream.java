/*
 * Forwards bytes to an inner stream. While escaping is on, each byte is written as a percent sign
 * and two uppercase hex digits; otherwise bytes pass unchanged. EscapingWriter switches the mode
 * between characters.
 */
package com.velmeria.util.http;

import java.io.IOException;
import java.io.OutputStream;

class EscapingOutputStream extends OutputStream {
    private final OutputStream inner;
    private boolean escape = false;

    EscapingOutputStream(OutputStream out) {
        inner = out;
    }

    private static char toHexChar(final int d) {
        // Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F', so byte 0xE9 is written as %E9.
        return (char) (d + (d<10 ? '0' : 'A'-10));
    }

    @Override public void write(int b) throws IOException {
        if (escape) {
            inner.write('%');
            inner.write(toHexChar((b>>4) & 0xF));
            inner.write(toHexChar(b & 0xF));
        } else {
            inner.write(b);
        }
    }

    @Override public void write(final byte[] b, final int off, final int len) throws IOException {
        for (int i=0; i<len; i++) write(b[off+i]);
    }

    @Override public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * flush does nothing, so a flush from the writer above stops here; flushInner is what reaches
     * the inner stream.
     */
    @Override public void flush() {}

    @Override public void close() throws IOException {
        inner.close();
    }

    public void setEscaping(boolean on) {
        escape = on;
    }

    public boolean isEscaping() {
        return escape;
    }

    public void flushInner() throws IOException {
        inner.flush();
    }
}
