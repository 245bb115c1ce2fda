/*
 * Decompresses a GZIP stream member by member, using an Inflater fed from one fixed buffer of raw
 * input. read() drives a three-state loop: HEADER parses and skips a member header, BODY inflates
 * into the caller's array while updating a CRC32, and TRAILER checks the stored CRC and length
 * before the next HEADER. bufferOffset and bufferUsage mark the unconsumed raw bytes, and the
 * parsing helpers address bytes relative to bufferOffset, giving -1 or false when too few are
 * buffered. A bad first header throws ZipException, while a bad or incomplete later header, or a
 * short trailer, reads as end of stream.
 */
package com.velmeria.util.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 *	Reads GZIP compressed data. Tolerates errors in the header and the trailer, and so gets some value out of whatever's there.
 *  
 *  Does zero allocations after initialization.
 * 	This stream is not thread safe.
 */

public class TolerantGZIPInputStream extends InputStream {
	
	/* GZIP header magic number. */
	private static final int GZIP_MAGIC = 0x8b1f;

	/*
	 * File header flags.
	 */
	private static final int HEADER_CRC = 2; // Header CRC
	private static final int EXTRA_FIELD = 4; // Extra field
	private static final int FILE_NAME = 8; // File name
	private static final int FILE_COMMENT = 16; // File comment
	
	private final InputStream inputStream;
	
	private enum State { HEADER, BODY, TRAILER };
	
	private final Inflater inflater = new Inflater(true);
	private final CRC32 crc = new CRC32();
	private boolean closed = false;
	private State state = State.HEADER ;
	/**
	 * Only the first header's check failures throw; once a header has succeeded, check failures
	 * read as end of data.
	 */
	private boolean firstHeader = true;
	private final byte[] singleByteBuffer = new byte[1];
	
	private final byte[] buffer;
	/**
	 * Start and length of the raw bytes in buffer not yet consumed by header, inflater or trailer
	 * parsing.
	 */
	private int bufferOffset = 0;
	private int bufferUsage = 0;
		
	public TolerantGZIPInputStream(final InputStream inputStream, final int size) {
		if (inputStream == null) {
			throw new IllegalArgumentException("Input stream must not be null.");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("Buffer size must be larger than 0.");
		}
		
		this.inputStream = inputStream;	
		this.buffer = new byte[size];
	}
	
	public TolerantGZIPInputStream(final InputStream in) {
		this(in, 512);
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
	    // Masks to 0..255 so a byte 0xFF is returned as 255, not as -1.
	    return read(this.singleByteBuffer, 0, 1) == -1 ? -1 : this.singleByteBuffer[0] & 0xFF;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buf, int off, int len) throws IOException {
		ensureOpen();
		if (buf == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > buf.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		
		int n;
		while(true) {
			if (state == State.TRAILER) {
				if (!readTrailer()) {
					return -1;
				}
				state = State.HEADER;
			}
			if (state == State.HEADER) {
				if (!readHeader()) {
					return -1;
				}
				// Bytes left after the header, the start of the compressed body, go to the
				// inflater; with none, readBody refills on its first pass.
				if (this.bufferUsage > 0) {
					this.inflater.setInput(buffer, bufferOffset, bufferUsage);	
				}
				state = State.BODY;
			}
			if ((n = readBody(buf, off, len)) != -1) {
				break;
			}
			// readBody returned -1 at the end of a member, so the loop goes on to check its
			// trailer and look for another member.
			state = State.TRAILER;
		}
		
		// readBody returns 0 when the input has run out, which the caller sees as end of stream.
		if (n == 0) {
			return -1;
		}
		return n;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		ensureOpen();
		if (bufferUsage == 0 || state != State.BODY) {
			return 0;
		} else {
			return 1;
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		if (!closed) {
			inflater.end();
			inputStream.close();
			closed = true;
		}
	}
	
	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
	}
	
	/**
	 * Reads GZIP member header.
	 * Tolerates errors in the header, except in the first one.
	 * @return false on EOF
	 */
	private boolean readHeader()
			throws IOException {
		// Header parsing sees only what is buffered after at most one fill, so a header not wholly
		// present reads as end of data.
		if (bufferUsage < buffer.length) {
			fill();
		}
		int n = 0;
		// Check header magic
		if (!checkValue(GZIP_MAGIC, readUnsignedShort(n), firstHeader, "Not in GZIP format")) {
			return false;
		}
		n = n + 2;
		// Check compression method
		if (!checkValue(Deflater.DEFLATED, readUnsignedByte(n), firstHeader, "Unsupported compression method")) {
			return false;
		}
		n++;
		
		// Read flags
		int flags = readUnsignedByte(n);
		if (flags == -1) {
			return false;
		}
		n++;
		
		// Skip MTIME, XFL, and OS fields
		if (!skipBytes(n, 6)) {
			return false;
		}
		n = n + 6;
		
		// Skip optional extra field
		if ((flags & EXTRA_FIELD) == EXTRA_FIELD) {
			int m = readUnsignedShort(n);
			if (m == -1) {
				return false;
			}
			n = n + 2;
			if (!skipBytes(n, m)) {
				return false;
			}
			n = n + m;
		}
		// Skip optional file name
		if ((flags & FILE_NAME) == FILE_NAME) {
			int m = skipUntilZero(n);
			if (m == -1) {
				return false;
			}
			n = n + m;
		}
		// Skip optional file comment
		if ((flags & FILE_COMMENT) == FILE_COMMENT) {
			int m = skipUntilZero(n);
			if (m == -1) {
				return false;
			}
			n = n + m;
		}
		// Check optional header CRC
		if ((flags & HEADER_CRC) == HEADER_CRC) {
			crc.reset();
			crc.update(buffer, bufferOffset, n);
			// Compares the low 16 bits of the CRC32 over the n header bytes before it with the
			// stored value.
			int v = (int) crc.getValue() & 0xffff;
			if (!checkValue(v, readUnsignedShort(n), firstHeader, "Corrupt GZIP header")) {
				return false;
			}
			n = n + 2;
		}
		
		// Resets the CRC and the inflater so this member's body and trailer checks start fresh.
		crc.reset();
		inflater.reset();
		firstHeader = false;
		
		bufferOffset = bufferOffset + n;
		bufferUsage = bufferUsage - n;
		
		return true;
	}

	private boolean readTrailer() throws IOException {
		if (bufferUsage < 8) {
			fill();
			if (bufferUsage < 8) {
				return false;
			}
		}
		// Trailer failures always throw, unlike those of later headers: first the CRC32 of the
		// inflated bytes is checked, then the inflater's total output modulo 2^32.
		if (!checkValue(crc.getValue(), readUnsignedInt(0), true, "Corrupt GZIP trailer")) {
			return false;
		}
		if (!checkValue(inflater.getBytesWritten() & 0xffffffffL, readUnsignedInt(4), true, "Corrupt GZIP trailer")) {
			return false;
		}
		this.bufferOffset = this.bufferOffset + 8;
		this.bufferUsage = this.bufferUsage - 8;
		
		return true;
	}
	
	/**
	 * Appends one read from the source after the unconsumed bytes; returns false only at source
	 * end, and true without reading when the buffer is already full from index 0.
	 */
	private boolean fill() throws IOException {
		if (bufferUsage == 0) {
			this.bufferOffset = 0;
		} else {
			if (bufferOffset == 0 && bufferUsage == buffer.length) {
				return true;
			} else if (bufferOffset + bufferUsage > buffer.length/2) {
				System.arraycopy(buffer, bufferOffset, buffer, 0, bufferUsage);
				this.bufferOffset = 0;
			}
		}
		
		int readOffset = bufferOffset + bufferUsage;			
		int n = inputStream.read(buffer, readOffset, buffer.length - readOffset);
		if (n == -1) {
			return false;
		} else {
			bufferUsage = bufferUsage + n;
		}
		return true;
	}

	private boolean checkValue(final long expected, final long actual, final boolean throwException, final String errorMessage) throws ZipException {
		// -1 from a reader means too few bytes are buffered and always gives false, whatever
		// throwException says.
		if (actual == -1) {
			return false;
		} else if (actual != expected) { 
			if (throwException) {
				throw new ZipException(errorMessage);
			} else {
				return false;
			}
		}
		return true;
	}
	
	private long readUnsignedInt(int n) {
		if (n + 4 > bufferUsage) {
			return -1;
		}
		
		int readOffset = bufferOffset + n;
		
		return (long)(buffer[readOffset + 3] & 0xff) << 24 |
			(long)(buffer[readOffset + 2] & 0xff) << 16 |
			(long)(buffer[readOffset + 1] & 0xff) << 8 |
			buffer[readOffset] & 0xff;
	}
	
	private int readUnsignedShort(int n) {
		if (n + 2 > bufferUsage) {
			return -1;
		}
		
		return ((buffer[n + bufferOffset + 1] & 0xff) << 8) | (buffer[n + bufferOffset] & 0xff);
	}
	
	private int readUnsignedByte(int n) {
		if (n + 1 > bufferUsage) {
			return -1;
		}
		return buffer[n + bufferOffset] & 0xff;
	}
	
	/**
	 * Only checks that m bytes after n are buffered; the caller skips them by advancing n.
	 */
	private boolean skipBytes(final int n, final int m) {
		if (n + m > bufferUsage) {
			return false;
		}
		return true;
	}
	
	/**
	 * Skips until a 0-byte has been reached.
	 * @return the number of bytes skipped including the 0-byte, or -1 if a zero didn't exist in the buffer.
	 */
	private int skipUntilZero(final int offset) {
		int i = offset;
		
		while(i < bufferUsage) {
			if (buffer[bufferOffset + i] == 0) {
				return i - offset + 1;
			} else {
				i = i + 1;
			}
		}
		return -1;

	}
	
	/**
	 * @return -1 at the end of the current member, 0 on EOF, > 0 bytes read otherwise.
	 */
	private int readBody(final byte[] b, final int off, final int len)
	throws IOException {
		
		do {
			if (this.inflater.needsInput()) {
				// Once the inflater has taken all its input, the buffered bytes are spent, so the
				// buffer is refilled from index 0.
				bufferOffset = 0;
				bufferUsage = 0;
				if (!fill()) {
					return 0;
				}
				inflater.setInput(buffer, bufferOffset, bufferUsage);
			}
			
			
			int n;
			try {
				n = inflater.inflate(b, off, len);			
			} catch(DataFormatException e) {
	            String s = e.getMessage();
	            throw new ZipException(s != null ? s : "Invalid ZLIB data format");
			}
			
			// Inflate may yield 0 while it needs more input, so the loop retries until it produces
			// bytes, finishes the member or asks for a dictionary.
			if (n != 0) {
				crc.update(b, off, n);
				return n;
			}
		} while (!inflater.finished() && !inflater.needsDictionary());

		
		final int remaining = inflater.getRemaining();
		// Leaves the inflater's unread bytes as the next raw data; e.g. usage 100 with 30
		// remaining moves the offset 70 ahead and sets usage to 30.
		this.bufferOffset = this.bufferOffset + (this.bufferUsage - remaining);
		this.bufferUsage = remaining;
		
		return -1;
	}
}
