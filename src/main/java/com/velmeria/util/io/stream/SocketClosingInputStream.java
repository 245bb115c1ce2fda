/*
 * Forwards InputStream calls to a wrapped stream. When any of them throws a SocketException, it
 * runs an exception Closer before rethrowing; other IOExceptions pass through without it. close()
 * runs a second Closer instead of closing the stream directly. The constructors chain down to the
 * three-argument one: a Socket alone yields its input stream, a Closer that closes the socket on
 * errors, and a Closer that closes the stream.
 */
package com.velmeria.util.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Wraps an InputStream. Intercepts socket exceptions, and closes given closer before any exception is rethrown. 
 * 
 *
 */
public final class SocketClosingInputStream extends InputStream {

	private final InputStream in;
	private final Closer exceptionCloser;
	private final Closer inCloser;

	public SocketClosingInputStream(InputStream in, Closer exceptionCloser, Closer inCloser) {
		this.in = in;
		this.exceptionCloser = exceptionCloser;
		this.inCloser = inCloser;
	}
	
	/**
	 * With no explicit close action, close() closes the wrapped stream itself.
	 */
	public SocketClosingInputStream(final InputStream in, final Closer exceptionCloser) {
		this(in, exceptionCloser, new Closer() { 
			public void close() throws IOException {
				in.close();
			}
		});
	}
	
	public SocketClosingInputStream(final InputStream in, final Socket socket) {
		this(in, new Closer() {
			public void close() throws IOException {
				socket.close();
			}
		});
	}

	/**
	 * Uses the socket stream as input and calls the close method on the socket and in that order during close.
	 * Also closes on socket exceptions.
	 */	
	public SocketClosingInputStream(Socket socket) throws IOException {
		this(socket.getInputStream(), socket);
	}
	
	public int read() throws IOException {
		try {
			return in.read();
		} catch(SocketException e) {
			try {
				// Errors from the exception Closer are ignored so the original SocketException
				// reaches the caller.
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return in.read(b, off, len);
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public int read(byte[] b) throws IOException {
		// Routes through the three-argument read so the socket error handling applies here as
		// well.
		return read(b, 0, b.length);
	}
	
	public long skip(long n) throws IOException {
		try {
			return in.skip(n);
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public int available() throws IOException {
		try {
			return in.available();
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public void close() throws IOException {
		try {
			inCloser.close();
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	/**
	 * mark and markSupported cannot throw IOException, so they are forwarded without wrapping.
	 */
	public void mark(int readlimit) {
		in.mark(readlimit);
	}

	public void reset() throws IOException {
		try {
			in.reset();
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public boolean markSupported() {
		return in.markSupported();
	}
	
	/**
	 * close() on the result only shuts down the socket's input side; the socket itself is closed
	 * only when a SocketException occurs.
	 */
	public static SocketClosingInputStream shutdownInputCloseStream(final Socket socket) throws IOException {
		return new SocketClosingInputStream(socket.getInputStream(),
				new Closer() {
					public void close() throws IOException {
						socket.close();
					}
				},
				new Closer() {
					public void close() throws IOException {
						socket.shutdownInput();
					}
				});
	}

}
