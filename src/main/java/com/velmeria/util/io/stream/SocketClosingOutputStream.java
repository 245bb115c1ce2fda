/*
 * Forwards OutputStream calls to a wrapped stream, runs an exception Closer before rethrowing any
 * SocketException, and runs a separate Closer on close(). Constructors chain the same way as in
 * the input wrapper, ending with a Socket whose output stream is wrapped and which is closed on
 * socket errors. It also keeps a running total of bytes handed successfully to the wrapped stream,
 * readable through bytesWritten().
 */
package com.velmeria.util.io.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Wraps an OutputStream. Intercepts socket exceptions, and closes given closer before any exception is rethrown. 
 * 
 *
 */
public final class SocketClosingOutputStream extends OutputStream {

	private final OutputStream out;
	private final Closer exceptionCloser;
	private final Closer outCloser;
	/**
	 * Incremented only after the wrapped write returns, so bytes from a failed write are not
	 * counted.
	 */
	private int byteCount = 0;

	public SocketClosingOutputStream(OutputStream out, Closer exceptionCloser, Closer outCloser) {
		this.out = out;
		this.exceptionCloser = exceptionCloser;
		this.outCloser = outCloser;
	}
	
	public SocketClosingOutputStream(final OutputStream out, final Closer exceptionCloser) {
		this(out, exceptionCloser, new Closer() { 
			public void close() throws IOException {
				out.close();
			}
		});
	}
	
	public SocketClosingOutputStream(final OutputStream out, final Socket socket) {
		this(out, new Closer() {
			public void close() throws IOException {
				socket.close();
			}
		});
	}
	
	/**
	 * Uses the socket stream as output and calls the close method on the socket during close.
	 * Also closes on socket exceptions.
	 */
	public SocketClosingOutputStream(Socket socket) throws IOException {
		this(socket.getOutputStream(), socket);
	}
	
	public void write(int b) throws IOException {
		try {
			out.write(b);
			++byteCount;
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(b, off, len);
			// Counts len as given; e.g. write(b, 4, 10) adds 10.
			byteCount += len;
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void flush() throws IOException {
		try {
			out.flush();
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}
	
	public void close() throws IOException {
		try {
			outCloser.close();
		} catch(SocketException e) {
			try {
				exceptionCloser.close();
			} catch(IOException f) {}
			throw e;
		}
	}

	public int bytesWritten() {
		return byteCount;
	}

	public static SocketClosingOutputStream shutdownOutputCloseStream(final Socket socket) throws IOException {
		final OutputStream out = socket.getOutputStream();
		// close() half-closes the connection; the socket itself closes only on a SocketException.
		return new SocketClosingOutputStream(out,
				new Closer() {
		public void close() throws IOException {
			socket.close();
		}
	},
	new Closer() {
		public void close() throws IOException {
			// Flushes before shutting down the output side so anything the stream still holds is
			// sent first.
			out.flush();
			socket.shutdownOutput();
		}
	});
	}
}
