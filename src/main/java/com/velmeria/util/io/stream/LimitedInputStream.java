/*
 * Caps how many bytes can be read or skipped from an inner stream by counting down a remaining
 * budget that every read and skip updates. Once the budget reaches zero, or the inner stream ends,
 * reads return -1 without touching the inner stream. The no-argument skip() consumes whatever
 * budget is left, and close() closes the inner stream only when closeInner is set.
 */
package com.velmeria.util.io.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filters an inputstream by making it appear to be smaller than it actually is. 
 * Most interesting with {@link #skip()} which skips to the end of the limit.
 */
public final class LimitedInputStream extends InputStream {
	private final InputStream in;
	private final boolean closeInner;
	/**
	 * Bytes still allowed; set to 0 as soon as the inner stream reports its end.
	 */
	private long remaining;
	
	/**
	 * Closes in before close() returns.
	 */
	public LimitedInputStream(final InputStream in, final long bytes) {
		this(in, bytes, true);
	}

	/**
	 * @param bytes number of bytes the stream should pretend to contain
	 * @param closeInner if true, close() will close in
	 */
	public LimitedInputStream(final InputStream in, final long bytes, final boolean closeInner) {
		this.in = in;
		this.remaining = bytes;
		this.closeInner = closeInner;
	}

	@Override
	public int read() throws IOException {
		if(this.remaining <= 0) {
			return -1;
		}
		
		int c = this.in.read();
		if(c < 0) {
			this.remaining = 0;
		}
		else {
			--this.remaining;
		}
		return c;
	}
	
	@Override
	public int read(final byte[] b, final int off, int len) throws IOException {
		if(this.remaining <= 0) {
			return -1;
		}

		// Shrinks the request to the budget; e.g. remaining 10 and len 100 asks the inner stream
		// for 10 bytes.
		if(len > this.remaining) {
			len = (int) this.remaining;
		}
		int r = this.in.read(b, off, len);
		this.remaining = r < 0 ? 0 : this.remaining - r;
		return r;
	}

	@Override
	public int read(final byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	@Override
	public long skip(long n) throws IOException {
		if(n > this.remaining) {
			n = this.remaining;
		}
		long r = this.in.skip(n);
		this.remaining -= r;
		return r;
	}

	/**
	 * Skips to the end of the limit, or to the end of the inner stream if that comes first.
	 */
	public long skip() throws IOException {
		long r = 0;
		while(this.remaining > 0) {
			long s = this.in.skip(this.remaining);
			this.remaining -= s;
			r += s;
			if(this.remaining == 0) { // everything has been skipped
				break;
			}
			
			// skip fell short; read a byte to find out whether the inner stream has ended
			int c = this.in.read();
			if(c < 0) {
				this.remaining = 0;
				break;
			}
			// The byte read as a probe counts as skipped, in both the budget and the returned
			// total.
			--this.remaining;
			++r;
		}

		return r;
	}

	@Override
	public void close() throws IOException {
		if (closeInner) {
			this.in.close();
		}
	}
}
