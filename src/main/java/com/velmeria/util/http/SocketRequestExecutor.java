/*
 * Sends one HTTP/1.1 request over a new TCP socket and parses the reply by hand. execute opens the
 * socket, writes the request line and headers through sendRequest, then streams the body, either
 * plain or chunked. processResponse reads the status line and headers and builds a body stream
 * from the socket, limited by Content-Length and unzipped when gzip is announced. For 2xx codes it
 * hands the socket and stream to a SocketResponse; for any other code it consumes the body, closes
 * the socket and throws an exception for that status class. The only state kept between calls is
 * the optional User-Agent value.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.stream.LimitedInputStream;
import com.velmeria.util.io.stream.TerminatedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SocketRequestExecutor extends RequestExecutor {

	private static final String CRLF = "\r\n";
	private static final String HTTP_VERSION = "HTTP/1.1";
	private static final int DEFAULT_HTTP_PORT = 80;

	/**
	 * Matches a run of spaces or tabs that contains at least one plain space; it separates the
	 * version, the three-digit code and the message.
	 */
	private static final String SPC = "[ \t]* [ \t]*";
	/**
	 * Group 1 holds the code and message, for example "200 OK" from "HTTP/1.1 200 OK";
	 * processResponse then splits it at fixed offsets.
	 */
	private static final Pattern STATUS_LINE_PATTERN = Pattern
			.compile("HTTP/\\d+\\.\\d+" + SPC + "(\\d\\d\\d" + SPC + ".*)");

	/**
	 * Sent as the User-Agent header when non-null, and shared by every request this executor
	 * sends.
	 */
	private String userAgent = null;

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Timeouts are in milliseconds, as java.net.Socket takes them. With avoidTimeWait, a linger of
	 * zero makes close reset the connection instead of leaving it in TIME_WAIT. On any failure the
	 * unfinished socket is closed before the exception is rethrown, so the caller gets either a
	 * connected socket or nothing to clean up.
	 */
	private Socket openSocket(InetSocketAddress address, int readTimeout, int connectTimeout, boolean avoidTimeWait)
			throws IOException {
		Socket socket = new Socket();
		try {
			socket.setSoTimeout(readTimeout);
			if (avoidTimeWait)
				socket.setSoLinger(true, 0);
			socket.setTcpNoDelay(true);
			socket.connect(address, connectTimeout);
			return socket;
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
	}

	/**
	 * Writes the request line and headers, ends them with the blank line, and flushes; execute
	 * sends the body afterwards. The Host port is added only when it differs from 80, so port 8080
	 * gives "Host: host:8080".
	 */
	private void sendRequest(Request req, OutputStream out, InetSocketAddress address) throws IOException {
		EscapingWriter writer = new EscapingWriter(out);

		writer.append(req.method.toString());
		writer.quote(" ");
		writer.quote(req.path);
		writeQuery(req.args, writer);
		writer.quote(' ');
		writer.quote(HTTP_VERSION + CRLF);
		writer.quote("Host: ").append(address.getHostString());
		if (address.getPort() != DEFAULT_HTTP_PORT) {
			writer.quote(':');
			writer.quote(Integer.toString(address.getPort()));
		}
		writer.quote(CRLF);
		if (userAgent != null) {
			writer.quote("User-Agent: ");
			writer.quote(userAgent);
			writer.quote(CRLF);
		}
		writer.quote("Accept-Encoding: gzip");
		writer.quote(CRLF);

		// Custom headers follow the fixed ones, in the map's iteration order.
		for (String property : req.customHeaders.keySet()) {
			writer.quote(property + ": ");
			writer.quote(req.customHeaders.get(property));
			writer.quote(CRLF);
		}

		// Only POST and PUT announce a body length. A null body gives Content-Length 0, a chunked
		// body gets Transfer-Encoding instead, and a body whose length() is -1 gets neither
		// header.
		if (req.method == Method.POST || req.method == Method.PUT) {
			if (req.body == null) {
				writer.quote("Content-Length: 0");
				writer.quote(CRLF);
			} else if (chunked(req)) {
				writer.quote("Transfer-Encoding: chunked");
				writer.quote(CRLF);
			} else {
				long length = req.body.length();
				if (length != -1) {
					writer.quote("Content-Length: ");
					writer.quote(String.valueOf(length));
					writer.quote(CRLF);
				}
			}
		}

		writer.quote(CRLF);
		writer.flush();

	}

	/**
	 * Appends ?k=v&k=v pairs, skips entries with a null value, and rejects null or empty names.
	 * The running length counts each key and value plus two for the separator and '='. For {a=1,
	 * b=22} it grows to 4 and then 9, and the output is ?a=1&b=22.
	 */
	private void writeQuery(Map<String, String> queryArgs, EscapingWriter writer) throws IOException {
		char separator = '?';
		int currentLength = 0;
		for (Map.Entry<? extends CharSequence, ? extends CharSequence> e : queryArgs.entrySet()) {
			if (e.getKey() == null || e.getKey().length() == 0)
				throw new IllegalArgumentException("Null or empty parameter names are not allowed.");
			else if (e.getValue() == null)
				continue;
			currentLength += e.getKey().length() + e.getValue().length() + 2;
			validateQueryLength(currentLength);
			writer.quote(separator);
			writer.append(e.getKey());
			writer.quote("=");
			writer.append(e.getValue());
			separator = '&';
		}
	}

	/**
	 * Throws once the accumulated query length exceeds 1047552, so writeQuery stops before writing
	 * the pair that crossed it.
	 */
	private void validateQueryLength(int currentLength) throws BadRequestException {
		if (currentLength > 1047552) {
			throw new BadRequestException("Request-URI is too long.", null);
		}
	}

	private SocketResponse processResponse(Socket sock, InetSocketAddress address) throws IOException {
		// resultStream later reads the body straight from the socket stream, so this header reader
		// sits on a stream bounded by the blank line that ends the headers.
		TerminatedInputStream term = new TerminatedInputStream(sock.getInputStream(),
				"\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(term, StandardCharsets.UTF_8));

		String statLn = reader.readLine();
		// End of stream before any status line means the server closed the connection.
		if (statLn == null) {
			reader.close();
			sock.close();
			throw new NetException("Lost connection with target " + address.getHostString() + ":" + address.getPort());
		}
		Matcher matcher = STATUS_LINE_PATTERN.matcher(statLn);
		if (!matcher.matches()) {
			reader.close();
			sock.close();
			throw new ProtocolException("Invalid HTTP status line: " + statLn);
		}
		// For "404 Not Found", the first three characters give 404 and everything from offset 4 on
		// gives "Not Found".
		int statCode = Integer.parseInt(matcher.group(1).substring(0, 3));
		String statMsg = matcher.group(1).substring(4);

		HeaderScanResult headers = readHeaders(reader);

		BufferedInputStream resultStream = resultStream(sock, headers);

		// Only a 2xx response keeps the socket open; ownership passes to the SocketResponse, which
		// the caller must close. Every other branch releases the socket before throwing.
		if (statCode >= 200 && statCode < 300) {
			return new SocketResponse(sock, statCode, statMsg, resultStream);
		} else if (statCode >= 300 && statCode < 400) {
			// Redirect bodies are read and discarded; the Location header, or null if it is
			// absent, travels in the exception.
			exhaustBody(resultStream);
			reader.close();
			sock.close();
			throw new RedirectException(statCode + " " + statMsg, headers.location);
		} else if (statCode >= 400 && statCode < 500) {
			String body = gobbleBody(resultStream);
			reader.close();
			sock.close();
			throw new BadRequestException(statCode, statMsg, body);
		} else if (statCode >= 500 && statCode < 600) {
			String body = gobbleBody(resultStream);
			reader.close();
			sock.close();
			throw new BadServerException(statCode, statMsg, body);
		} else {
			String body = gobbleBody(resultStream);
			reader.close();
			sock.close();
			throw new UnrecognizedStatusException(statCode, statMsg, body);
		}
	}

	/**
	 * The Content-Length limit is applied before gzip decoding because the header counts the
	 * encoded bytes. Without Content-Length, the body runs until the server closes the connection.
	 */
	private BufferedInputStream resultStream(Socket sock, HeaderScanResult headers) throws IOException {
		InputStream is = sock.getInputStream();
		if (headers.contentLength != -1) {
			is = new LimitedInputStream(is, headers.contentLength);
		}
		if (headers.gzipEncoding) {
			is = new GZIPInputStream(is);
		}
		return new BufferedInputStream(is);
	}

	/**
	 * Reads and discards bytes until end of stream.
	 */
	private void exhaustBody(InputStream is) throws IOException {
		for (int ch = is.read(); ch >= 0; ch = is.read())
			;
	}

	/**
	 * Returns the body as UTF-8 text with leading whitespace skipped, or null when the body is
	 * empty or all whitespace. A SocketException in the middle of reading ends the text with what
	 * was read so far rather than failing.
	 */
	private String gobbleBody(InputStream is) throws IOException {
		Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
		int ch;
		for (ch = reader.read(); ch >= 0 && " \n\r\t".indexOf(ch) >= 0;) {
			ch = reader.read();
		}
		if (ch < 0)
			return null;
		StringBuilder builder = new StringBuilder();
		while (ch >= 0) {
			builder.append((char) ch);
			try {
				ch = reader.read();
			} catch (SocketException e) {
				ch = -1;
			}
		}
		reader.close();
		return builder.toString();
	}

	/**
	 * Holds the header values processResponse needs; contentLength is -1 when absent and location
	 * is null when absent.
	 */
	static class HeaderScanResult {
		final int contentLength;
		final String location;
		final boolean gzipEncoding;

		public HeaderScanResult(int contentLength, String location, boolean gzipEncoding) {
			super();
			this.contentLength = contentLength;
			this.location = location;
			this.gzipEncoding = gzipEncoding;
		}

	}

	/**
	 * Reads header lines until the blank line or end of stream. For each of the three headers the
	 * first occurrence wins, because later lines are checked only while that value is still unset.
	 * A non-numeric Content-Length makes parseInt throw NumberFormatException.
	 */
	static HeaderScanResult readHeaders(BufferedReader reader) throws IOException {
		int cl = -1;
		String loc = null;
		boolean gZipEncoding = false;

		for (;;) {
			String line = reader.readLine();
			if (line == null || line.length() == 0)
				return new HeaderScanResult(cl, loc, gZipEncoding);

			// parse line...
			if (loc == null) {
				loc = matchHeader(line, "Location");
			}
			if (cl == -1) {
				String contentLength = matchHeader(line, "Content-Length");
				if (contentLength != null) {
					cl = Integer.parseInt(contentLength);
				}
			}
			if (!gZipEncoding) {
				String contentEncoding = matchHeader(line, "Content-Encoding");
				// Any value containing "gzip" as a substring turns on decoding.
				if (contentEncoding != null && contentEncoding.contains("gzip")) {
					gZipEncoding = true;
				}
			}

		}
	}

	/**
	 * Splits at the first colon only, so values that contain colons stay whole. "Content-Length:
	 * 42" matched case-insensitively against "content-length" yields "42"; any other name, or a
	 * line with no colon, yields null.
	 */
	static String matchHeader(String s, String headerName) {
		String[] parts = s.split(":", 2);
		if (parts.length == 2) {
			if (parts[0].trim().equalsIgnoreCase(headerName)) {
				return parts[1].trim();
			}
		}
		return null;
	}

	/**
	 * A body of unknown length is sent chunked, since without a length or chunking the server
	 * cannot tell where it ends.
	 */
	private static boolean chunked(Request req) {
		return req.chunked || req.body.length() == -1;
	}

	@Override
	public SocketResponse execute(Request req, Authority server) throws RequestException {
		// Retries reuse the Request, so the body must rewind to its start; a body that cannot
		// rewind aborts the call before any connection is made.
		if (req.body != null && !req.body.rewind()) {
			throw new ResendException(
					"Cannot send request again since request body is consumed from previous attempts.");
		}
		if (server.user != null)
			throw new IllegalArgumentException("User and password not supported by socket request executor.");

		// In the sending phase, errors close the socket; RequestExceptions pass through unchanged,
		// while IOExceptions become a NetException that names the address.
		InetSocketAddress address = new InetSocketAddress(server.host, server.port);
		Socket socket = null;
		try {
			socket = openSocket(address, req.readTimeout, req.connectTimeout, req.avoidTimeWait);

			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			sendRequest(req, out, address);

			// The chunked stream must be ended so that it writes the final chunk; the plain path
			// only flushes the buffer.
			if (req.body != null) {
				if (chunked(req))
					out = new ChunkedTransferCodingOutputStream(out);
				req.body.sendTo(out);
				if (chunked(req)) {
					((ChunkedTransferCodingOutputStream) out).end();
				} else {
					out.flush();
				}
			}
		} catch (RequestException e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			throw e;
		} catch (IOException e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
			String extraInfo = (e.getMessage() != null) ? ": " + e.getMessage() : "";
			throw new NetException("Error sending request to '" + address + "'" + extraInfo, e);
		}

		// In the response phase, any failure closes the socket before rethrowing.
		// RequestExceptions then pass through, IOExceptions are wrapped in NetException, and
		// unchecked exceptions propagate as they are.
		try {
			try {
				return processResponse(socket, address);
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
				throw e;
			}
		} catch (RequestException e) {
			throw e;
		} catch (IOException e) {
			String extraInfo = (e.getMessage() != null) ? ": " + e.getMessage() : "";
			throw new NetException("Network communication error while reading response" + extraInfo, e);
		}
	}

}
