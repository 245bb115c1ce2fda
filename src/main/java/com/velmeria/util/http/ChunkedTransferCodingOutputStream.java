/*
 * Wraps an output stream and writes everything given to it in HTTP chunked transfer coding. Bytes
 * collect in a buffer of chunkSize. Each time it fills, or on flush, the buffered bytes go out as
 * one chunk: the hex length, CRLF, the data and CRLF, followed by a flush of the inner stream. end
 * writes any remainder and then the zero-length terminating chunk, once only; close calls end and
 * then closes the inner stream.
 */
package com.velmeria.util.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The class is used to create a stream in chunked transfer coding, that is that each chunk
 * can vary in size sent to the server.
 */
public class ChunkedTransferCodingOutputStream extends OutputStream {
    private static final int CHUNK_SIZE = 1024;
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    private final int chunkSize;
    private final byte[] data;
    /**
     * Number of buffered bytes not yet sent; it stays below chunkSize between calls because a full
     * buffer is written at once.
     */
    private int pos;

    private OutputStream inner;
    private boolean ended;

    /**
     * Creates a small wrapper around a stream with the default chunk size.
     *
     * @param inner
     *            The stream to write to.
     */
    public ChunkedTransferCodingOutputStream(OutputStream inner) {
        this(inner, CHUNK_SIZE);
    }

    /**
     * Creates a small wrapper around a stream with the wanted chunk size.
     *
     * @param inner
     *            The stream to write to.
     * @param chunkSize
     *            The size of each chunk sent to the server
     */
    public ChunkedTransferCodingOutputStream(OutputStream inner, int chunkSize) {
        super();
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("Illegal chunk size, has to be greater than zero");
        }

        this.inner = inner;
        this.chunkSize = chunkSize;
        data = new byte[chunkSize];
    }

    @Override
    public void write(int b) throws IOException {
        data[pos++] = (byte) (b & 0xFF);
        if (pos == chunkSize) {
            writeChunk();
        }
    }

    private void writeChunk() throws IOException {
        writeSize();
        writeData();
        inner.flush();
    }

    private void writeSize() throws IOException {
        // Lowercase hex of the pending byte count, e.g. 1024 gives "400" and 26 gives "1a".
        inner.write(String.format("%x", pos).getBytes(StandardCharsets.US_ASCII));
        inner.write(CRLF);
    }

    private void writeData() throws IOException {
        inner.write(data, 0, pos);
        inner.write(CRLF);
        pos = 0;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Each pass copies at most the space left in the buffer. A 2500-byte write with chunk
            // size 1024 into an empty buffer sends two full chunks and keeps 452 bytes pending.
            final int transfer = Math.min(chunkSize - pos, len);
            System.arraycopy(b, off, data, pos, transfer);
            len -= transfer;
            off += transfer;
            pos += transfer;

            if (pos == chunkSize) {
                writeChunk();
            }
        }
    }

    @Override
    public void close() throws IOException {
        end();
        inner.close();
    }

    @Override
    public void flush() throws IOException {
        if (pos > 0) {
            writeChunk();
        }
    }

    /**
     * Call to stop writing to the server; writes any pending data and the terminating empty chunk.
     *
     * @throws IOException
     */
    public void end() throws IOException {
        if (!ended) {
            if (pos > 0) {
                writeChunk();
            }
            // pos is now 0, so this writes "0", CRLF, CRLF: the last-chunk marker.
            writeChunk();
            ended = true;
        }
    }
}
