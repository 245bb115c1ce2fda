/*
 * Passes bytes through from an inner stream while tracking how far it has matched a terminating
 * byte sequence, and reports end of stream once the whole sequence has been read. The terminating
 * bytes themselves are delivered to the caller; only reads after them return -1. The array read is
 * built on the single-byte read, so both share the match counter.
 */
package com.velmeria.util.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Wraps the input stream and ends it when a specific sequence of bytes has been seen. Example given at the end.
 * Stream cannot handle mark/reset.
 */
public class TerminatedInputStream extends InputStream {
    private final InputStream in;
    private final byte[] sequence;
    /**
     * Number of sequence bytes matched so far; a value equal to sequence.length means the stream
     * has terminated.
     */
    private int matching;
    
    /**
     * 
     * @param in the inputstream the stream should read from
     * @param sequence can be a long sequence of bytes. Is compared byte-by-byte:
     * <pre>
     * {@code
     * TerminatedInputStream t = new TerminatedInputStream(in, "string".getBytes());
     * 
     * Sequence    in is....
     * 
     * "strong"    s t r o n g s t r i n g
     *              s t r i n g -- EOF
     * }
     * </pre>
     */
    public TerminatedInputStream(InputStream in, byte[] sequence) {
        this.in = in;
        this.sequence = sequence;
    }

    @Override
    public int read() throws IOException {
        if (matching == sequence.length) {
            return -1;
        }
        
        int data = in.read();
        if (data != -1) {
            // Sequence bytes are compared unsigned, as read returns them. On a mismatch the count
            // falls back to the longest tail of the bytes seen that begins the sequence; e.g. with
            // sequence "\r\n\r\n", input \r, \r, \n gives counts 1, 1, 2.
            if ((sequence[matching] & 0xFF) == data) {
                matching++;
            } else {
                int seen = matching;
                matching = 0;
                for (int k = seen; k > 0 && matching == 0; k--) {
                    if ((sequence[k - 1] & 0xFF) == data
                            && Arrays.equals(sequence, 0, k - 1, sequence, seen - k + 1, seen)) {
                        matching = k;
                    }
                }
            }
        }
        return data;
    }

    @Override
    public int available() throws IOException {
        return 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (matching == sequence.length) {
            return -1;
        }
        
        int read = 0;
        int j = off;
        while (read < len) {
            int data = read();
            if (data != -1) {
                b[j] = (byte)(data & 0xFF);
                read++;
                j++;
            } else {
                // Stopping partway through the array returns the bytes gathered so far; -1 comes
                // back only when nothing was read.
                if (read == 0) {
                    return -1;
                } else {
                    break;
                }
            }
        }
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    


}
