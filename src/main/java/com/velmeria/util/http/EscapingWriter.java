/*
 * Writes text form-encoded as UTF-8 through an EscapingOutputStream. Printable ASCII outside a set
 * of separators and of characters a URI may not hold passes through and a space becomes '+'. Every
 * other character is encoded and then percent-escaped byte by byte. The quote methods write
 * characters with escaping off, including separators.
 */
package com.velmeria.util.http;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

class EscapingWriter extends Writer {
    private final EscapingOutputStream escOut;
    private final Writer w;
    
    EscapingWriter(OutputStream out) throws IOException {
        escOut = new EscapingOutputStream(out);
        w = new BufferedWriter(new OutputStreamWriter(escOut, StandardCharsets.UTF_8));
    }

    /**
     * The buffered writer must be flushed before the mode changes, so bytes already encoded under
     * the old mode reach the stream while that mode is still set.
     */
    private void setEscape(boolean on) throws IOException {
        if (escOut.isEscaping() != on) {
            w.flush();
            escOut.setEscaping(on);
        }
    }
    
    Writer quote(int c) throws IOException {
        setEscape(false);
        w.write(c);
        return this;
    }
    
    Writer quote(CharSequence s) throws IOException {
        setEscape(false);
        int e = s.length();
        for (int i=0; i<e; i++) {
            w.write(s.charAt(i));
        }
        return this;
    }
    
    @Override public void write(int c) throws IOException {
        c &= 0xFFFF;
        // Characters above 126, such as 'é', encode to two UTF-8 bytes and come out as %C3%A9.
        setEscape(c < 32 || c > 126 || "#%()!,*'<>@,;:\\\"/[]?={}&+|^`".indexOf(c) >= 0);
        if (c == ' ') {
            c = '+';
        }
        w.write(c);
    }

    @Override public void write(final char[] b, final int off, final int len) throws IOException {
        for (int i=0; i<len; i++) write(b[off+i]);
    }

    @Override public void write(String s, final int off, final int len) throws IOException {
        for (int i=0; i<len; i++) write(s.charAt(off+i));
    }

    @Override public void flush() throws IOException {
        w.flush();
        escOut.flushInner();
    }
    @Override public void close() throws IOException {
        flush();
        w.close();
    }
}
