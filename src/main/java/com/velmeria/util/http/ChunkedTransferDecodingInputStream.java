/*
 * Reads an HTTP chunked body from an inner stream and returns only the data bytes. available holds
 * the data bytes left in the current chunk, or -1 after the zero-size chunk, end of input or
 * close. The constructor reads the first size line. Whenever available reaches 0, prepareContent
 * checks the CRLF after the chunk data and reads the next size line. Lines after the zero-size
 * line are not read.
 */
package com.velmeria.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream that decodes another stream encoded with chunked transfer
 * coding.
 * <p>
 * The chunked transfer format is best suited for streaming data to clients
 * where the total size for an entity body is unknown until the message has been
 * completely sent.
 * <p>
 * It looks like this:
 *
 * <pre>
 * HTTP/1.1 200 OK
 * Transfer-Encoding: chunked
 *
 * 25
 * This is the data in the first chunk
 * 1C
 * and this is the second one
 * 3
 * con
 * 8
 * sequence
 * 0
 * </pre>
 *
 */
public class ChunkedTransferDecodingInputStream extends InputStream {

    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final int EOS = -1;

    private final InputStream inner;
    private int available;

    /**
     * Creates a decoding input stream around the encoded stream using chunked
     * transfer coding.
     *
     * @param inner
     *            the inner stream to decode
     * @throws IOException
     */
    public ChunkedTransferDecodingInputStream(InputStream inner) throws IOException {
        this.inner = inner;
        available = prepareChunk();
    }

    private boolean prepareContent() throws IOException {
        if (available == 0) {
            // skip returns how many CRLF bytes matched, so any count short of 2 means the data did
            // not end where the size line said.
            available = skip(CRLF);
            if (available != CRLF.length) {
                throw new IOException("Unexpected content from chunked transfer stream");
            }
            available = prepareChunk();
        }
        return available != EOS;
    }

    private int skip(final byte[] bytes) throws IOException {
        final int end = bytes.length;
        for (int i = 0; i < end; i++) {
            final int r = inner.read();
            // The mismatching byte has already been consumed from the inner stream.
            if (r != bytes[i]) {
                return i;
            }
        }
        return bytes.length;
    }

    private int prepareChunk() throws IOException {
        int size = 0;
        int c = inner.read();
        int v = hex(c);
        if (v == EOS) {
        	throw new IOException("Unexpected content from chunked transfer stream");
        }
        // Accumulates hex digits left to right, e.g. "1C" gives 1*16+12 = 28.
        do {
            size <<= 4;
            size += v;
            c = inner.read();
        } while ((v = hex(c)) != EOS);
        if (c == EOS) {
            return EOS;
        }
        // skip anything up to and including the CRLF ending the size line
        int p = 0;
        // Scans for CR then LF, passing over anything else on the size line; the scan starts with
        // the non-hex character that ended the digits. p counts how much of CRLF has matched and
        // resets to 1 on a stray CR, so "\r\r\n" still ends the line. A size of 0 ends the body.
        do {
            p = CRLF[p] == c ? p + 1
                : CRLF[0] == c ? 1
                : 0;
            if (p == CRLF.length)
                return size == 0 ? EOS : size;
        } while ((c = inner.read()) != EOS);
        return EOS;
    }

    private int hex(int c) {
        if ('0' <= c && c <= '9')
            return c - '0';
        if ('a' <= c && c <= 'f')
            return c - 'a' + 10;
        if ('A' <= c && c <= 'F')
            return c - 'A' + 10;
        return EOS;
    }

    @Override
    public int read() throws IOException {
        if (!prepareContent()) {
            return EOS;
        }
        int read = inner.read();
        if (read == EOS) {
            available = EOS;
            return EOS;
        }
        available--;
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, int off, int len) throws IOException {
        if (!prepareContent()) {
            return EOS;
        }

        int read = 0;
        while (len > 0) {
            // A read never crosses a chunk boundary, so CRLF and size lines are never copied into
            // b.
            final int transfer = Math.min(len, available);
            final int r = inner.read(b, off, transfer);

            if (r == EOS) {
                // The assignment marks the stream ended and also returns -1 when this call read
                // nothing.
                return read == 0 ? available = EOS : read;
            }
            available -= r;
            len -= r;
            off += r;
            read += r;

            // Returning here avoids reading the next chunk header before the caller needs it.
            if (len == 0)
                break;
            if (!prepareContent()) {
                return read == 0 ? EOS : read;
            }
        }

        return read;
    }

    @Override
    public void close() throws IOException {
        inner.close();
        available = EOS;
    }
}
