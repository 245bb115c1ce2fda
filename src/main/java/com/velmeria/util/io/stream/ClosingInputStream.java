/*
 * Passes reads, skip, available and reset straight to an inner stream. When one of these throws an
 * IOException, it first closes a second Closeable, ignoring any failure there, and then rethrows
 * the original exception. close() closes only the normal Closeable, so whether the inner stream
 * closes depends on what that Closeable does.
 */
package com.velmeria.util.io.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and a Closeable. On the (usual, non-exceptional) close() of the stream, the closeable is closed.
 *
 */
public class ClosingInputStream extends InputStream {
	private InputStream inner;
	private Closeable normalClose;
	private Closeable exceptionalClose;
	
	/**
	 * @param normal is closed when stream is closed.
	 * @param exception is closed before IOExceptions are thrown by the inner stream.
	 */
	public ClosingInputStream(InputStream is, Closeable normal, Closeable exception){
		this.inner = is;
		this.normalClose = normal;
		this.exceptionalClose = exception;
	}

	@Override
	public int read() throws IOException {
		try {
			return inner.read();
		}
		catch (IOException e) {
			// A failure while closing is swallowed so the caller still sees the read error, not
			// the close error.
			try { this.exceptionalClose.close(); } catch (IOException ignore){}
			throw e;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		try {
			return inner.read(b);
		}
		catch (IOException e) {
			try { this.exceptionalClose.close(); } catch (IOException ignore){}
			throw e;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return inner.read(b, off, len);
		}
		catch (IOException e) {
			try { this.exceptionalClose.close(); } catch (IOException ignore){}
			throw e;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		try {
			return inner.skip(n);
		}
		catch (IOException e) {
			try { this.exceptionalClose.close(); } catch (IOException ignore){}
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return inner.available();
		}
		catch (IOException e) {
			try { this.exceptionalClose.close(); } catch (IOException ignore){}
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		// Neither exceptionalClose nor inner is touched here; passing the inner stream itself as
		// normal makes this close it.
		normalClose.close();
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
			inner.reset();
		}
		catch (IOException e) {
			try { this.exceptionalClose.close(); } catch (IOException ignore){}
			throw e;
		}
	}

}
