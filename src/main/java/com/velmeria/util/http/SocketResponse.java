/*
 * Holds the socket and body stream of a 2xx reply from SocketRequestExecutor and ties the socket's
 * lifetime to this object. All body accessors read the same stream and refuse to work after close.
 * close shuts the body and then the socket, once.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.IOUtils;
import com.velmeria.util.io.stream.Closer;
import com.velmeria.util.io.stream.NonClosingInputStream;
import com.velmeria.util.io.stream.SocketClosingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketResponse extends Response {
	private final Socket socket;
	private final InputStream body;
	private final int statusCode;
	private final String statusMessage;
	private boolean closed;

	/**
	 * The body stream is wrapped in NonClosingInputStream; in this class only close() closes the
	 * socket.
	 */
	public SocketResponse(Socket socket, int code, String message, InputStream body) {
		super();
		this.socket = socket;
		this.body = new NonClosingInputStream(body);
		this.statusCode = code;
		this.statusMessage = message;
	}

	@Override
	public int statusCode() {
		return statusCode;
	}

	@Override
	public String statusMessage() {
		return statusMessage;
	}

	@Override
	public String bodyAsString() throws IOException {
		if (closed)
			throw new IllegalStateException("Response body cannot be retrieved after close.");
		return IOUtils.toString(body, StandardCharsets.UTF_8);
	}

	@Override
	public Reader bodyAsReader() throws UnsupportedEncodingException {
		if (closed)
			throw new IllegalStateException("Response body cannot be retrieved after close.");
		return new InputStreamReader(body, StandardCharsets.UTF_8);
	}

	@Override
	public InputStream bodyAsStream() {
		if (closed)
			throw new IllegalStateException("Response body cannot be retrieved after close.");
		return body;
	}

	/**
	 * Returns a stream that closes the whole response, socket included, when it is closed, for
	 * callers that keep only the stream.
	 */
	@Override
	public InputStream bodyAsResponseClosingStream() {
		Closer closer = new Closer() {

			@Override
			public void close() throws IOException {
				SocketResponse.this.close();
			}
		};
		return new SocketClosingInputStream(bodyAsStream(), closer, closer);
	}

	/**
	 * closed is set in a finally block, so a second call does nothing even if closing the body or
	 * the socket threw.
	 */
	@Override
	public void close() throws IOException {
		if (!closed) {
			try {
				body.close();
			} finally {
				try {
					socket.close();
				} finally {
					closed = true;
				}
			}
		}
	}
}
