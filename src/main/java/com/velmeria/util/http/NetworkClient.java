/*
 * Speaks HTTP/1.1 over a new socket for each call, writing the request line and headers by hand
 * and parsing the status line and headers of the reply. Every public request method opens a socket
 * through openSocket, which gets it from the subclass via createSocket, then writes with
 * sendRequest (and sendBody for posts) and hands the socket to processResponse. processResponse
 * returns a body stream only for 2xx replies. For 3xx, 4xx, 5xx and other statuses it reads the
 * rest, closes the socket and throws. The timeouts and credentials set through the setters are
 * shared by every later call on the instance.
 */
package com.velmeria.util.http;

import com.velmeria.util.io.Base64;
import com.velmeria.util.io.stream.LimitedInputStream;
import com.velmeria.util.io.stream.TerminatedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class implements simple HTTP requests -GET, and POST - in the
 *  form needed by the {@link Client} class.
 */
public abstract class NetworkClient extends Client {
  
  /**
   * The leading space lets the version follow the request target directly, and CRLF ends every
   * HTTP line written or expected.
   */
  private static final String HTTP_VERSION = " HTTP/1.1";
  private static final String CRLF = "\r\n";
  /**
   * Matches a run of spaces and tabs that holds at least one space; it separates the fields of the
   * status line.
   */
  private static final String SPC = "[ \t]* [ \t]*";
  /**
   * Used with find on each header line, so the match is case-sensitive on the name and the first
   * digits after the colon become the length, e.g. "Content-Length: 42" gives 42.
   */
  private static final Pattern CONTENT_LENGTH_PATTERN = Pattern
    .compile("Content-Length[ \t]*:[ \t]*(\\d+)[ \t]*");
  /**
   * Captures the code and the reason together, e.g. "HTTP/1.1 404 Not Found" gives "404 Not
   * Found"; matches() requires the whole line to fit.
   */
  private static final Pattern STATUS_LINE_PATTERN = Pattern
    .compile("HTTP/\\d+\\.\\d+"+SPC+"(\\d\\d\\d"+SPC+".*)");
  /**
   * Captures one run of non-blank characters after the colon, and matches() is used, so a value
   * containing inner spaces or tabs does not match at all.
   */
  private static final Pattern LOCATION_PATTERN = Pattern
    .compile("Location[ \t]*:[ \t]*([^ \t]+)[ \t]*");
  
  /**
   * All timeouts are in milliseconds: connect 1 s, plain GET 3 s, long GET 15 s, very long GET 2
   * min, POST and PUT 30 min.
   */
  private static final int DEFAULT_CONNECTION_TIMEOUT = 1000;
  private static final int DEFAULT_GET_TIMEOUT = 3000;
  private static final int DEFAULT_LONG_GET_TIMEOUT = 15000;
  private static final int DEFAULT_VERY_LONG_GET_TIMEOUT = 120000;
  private static final int DEFAULT_POST_TIMEOUT = 1800000;
  private static final int DEFAULT_PUT_TIMEOUT = 1800000;
  /**
   * This port is left out of the Host header; any other port is written after a colon.
   */
  private static final int DEFAULT_HTTP_PORT = 80;

  /**
   * The constant names double as the method in the request line through toString.
   */
  private enum HttpMethod {
    GET, POST
  } 
  
  /**
   * These settings are read when each request starts, so a setter affects only calls made after
   * it.
   */
  private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
  private int getTimeout = DEFAULT_GET_TIMEOUT;
  private int longGetTimeout = DEFAULT_LONG_GET_TIMEOUT;
  private int veryLongGetTimeout = DEFAULT_VERY_LONG_GET_TIMEOUT;
  private int postTimeout = DEFAULT_POST_TIMEOUT;
  private int putTimeout = DEFAULT_PUT_TIMEOUT;
  /**
   * Basic authentication is sent only when both user and password are non-null.
   */
  private String user;
  private String password;

  /**
   * Built once in the constructor and reused for every connect and for the Host header.
   */
  private final InetSocketAddress address;
  
  NetworkClient(String host, int port) {
    this.address = new InetSocketAddress(host, port);
  }
  
  /**
   * Must return a socket that is not yet connected, because openSocket sets options on it and then
   * calls connect itself.
   */
  protected abstract Socket createSocket() throws IOException;
  
  @Override
  public void setConnectionTimeout(int timeout) {
    this.connectionTimeout = timeout;
  }
  
  @Override
  public void setGetTimeout(int timeout) {
    this.getTimeout = timeout;
  }
  
  @Override
  public void setLongGetTimeout(int timeout) {
    this.longGetTimeout = timeout;
  }
  
  @Override
  public void setVeryLongGetTimeout(int timeout) {
    this.veryLongGetTimeout = timeout;
  }
  
  @Override
  public void setPostTimeout(int timeout) {
    this.postTimeout = timeout;
  }
  
  @Override
  public void setPutTimeout(int timeout) {
    this.putTimeout = timeout;
  }
  
  @Override
  public void setUser(String user, String password) {
    this.user = user;
    this.password = password;
  }
  
  @Override
  public Reader getChars(
    CharSequence path,
    Map<? extends CharSequence, ? extends CharSequence> args)
    throws IOException
  {
    // The body is always decoded as UTF-8; the reply's declared charset is never read.
    return (new InputStreamReader(getBytes(path, args), StandardCharsets.UTF_8));
  }
  
  @Override
  public InputStream getBytes(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args)
    throws IOException
  {
    // The three GET variants differ only in the read timeout passed here.
    return getBytes(path, args, getTimeout);
  }
  
  @Override
  public InputStream getLongBytes(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args)
    throws IOException
  {
    return getBytes(path, args, longGetTimeout);
  }
  
  @Override
  public InputStream getVeryLongBytes(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args)
    throws IOException
  {
    return getBytes(path, args, veryLongGetTimeout);
  }

  /**
   * On success the returned stream is still tied to the open socket, and the caller closes it;
   * closing a socket's input stream closes the socket. The socket is closed here only when a step
   * throws.
   */
  private InputStream getBytes(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args,
    int timeout)
    throws IOException
  {
    Socket sock = null;
    try {
      // GET connections use avoidTimeWait, so closing resets the connection instead of leaving it
      // in TIME_WAIT.
      sock = openSocket(true, connectionTimeout, timeout);
      sendRequest(HttpMethod.GET, path, args, 0, new BufferedOutputStream(sock.getOutputStream()), false);
      return processResponse(sock);
    } catch (IOException e) {
      // sock is still null when openSocket itself threw, so there is nothing to close.
      if (sock != null) {
        try { sock.close(); } catch(IOException i) {/* ignore close failure */};
      }
      throw e;
    } catch (RuntimeException e) {
      if (sock != null) {
        try { sock.close(); } catch(IOException i) {/* ignore close failure */};
      }
      throw e;
    }
  }
  
  @Override
  public void postChars(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args,
    Reader body)
    throws IOException
  {
    sendChars(path, args, body, postTimeout, false);
  }
  
  @Override
  public void put(
    CharSequence path,
    Map<? extends CharSequence, ? extends CharSequence> args)
    throws IOException
  {
    sendChars(path, args, null, putTimeout, true);
  }

  /**
   * Shared by postChars and put. The body is encoded before the request is sent, so that its
   * length can be declared; put passes a null body, which gives Content-Length: 0, and it also
   * passes avoidTimeWait. The reply body is drained and the socket closed before returning.
   */
  private void sendChars(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args,
    Reader body,
    int timeout,
    boolean avoidTimeWait)
    throws IOException
  {
    Socket sock = null;
    
    try {
      sock = openSocket(avoidTimeWait, connectionTimeout, timeout);
      OutputStream out = new BufferedOutputStream(sock.getOutputStream());
      ByteArrayOutputStream encoded = new ByteArrayOutputStream();
      sendBody(body, encoded);
      sendRequest(HttpMethod.POST, path, args, encoded.size(), out, false);
      encoded.writeTo(out);
      out.flush();
      InputStream is = processResponse(sock);
      // Only a 2xx reply reaches this line, because processResponse throws for every other status.
      exhaustBody(is);
      sock.close();
      sock = null;
    } catch (IOException e) {
      if (sock != null) {
        try { sock.close(); } catch(IOException i) {/* ignore close failure */};
      }
      throw e;
    } catch (RuntimeException e) {
      if (sock != null) {
        try { sock.close(); } catch(IOException i) {/* ignore close failure */};
      }
      throw e;
    }
  }
  
  @Override
  public void postBytes(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args,
    InputStream body)
    throws IOException
  {
    postBytes(path, args, body, false);
  }
  
  @Override
  public void postBytes(
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args,
    InputStream body,
    boolean chunked)
    throws IOException
  {
    // The socket is opened before the try-with-resources block, which then owns it. It is closed
    // after success and after any exception from the request, the body or the response.
    Socket sock = openSocket(false, connectionTimeout, postTimeout);
    try (Socket s = sock) {
      OutputStream out = new BufferedOutputStream(sock.getOutputStream());
      // A body sent without chunked coding is read whole first, so that its length can be
      // declared. With chunked coding the header says Transfer-Encoding: chunked, so the body must
      // go through the chunked encoder to match it.
      boolean coded = chunked && body != null;
      ByteArrayOutputStream whole = new ByteArrayOutputStream();
      if (!coded) sendBody(body, whole, false);
      sendRequest(HttpMethod.POST, path, args, whole.size(), out, coded);
      sendBody(coded ? body : new ByteArrayInputStream(whole.toByteArray()), out, coded);
      InputStream is = processResponse(sock);
      exhaustBody(is);
    }
  }

  @Override
  public InputStream postAndGetBytes(CharSequence path, Map<? extends CharSequence,?extends CharSequence> args,
    InputStream body) throws IOException {
    Socket sock = null;
    try {
      sock = openSocket(false, connectionTimeout, postTimeout);
      OutputStream out = new BufferedOutputStream(sock.getOutputStream());
      // The body is read whole first, so that its length can be declared.
      ByteArrayOutputStream whole = new ByteArrayOutputStream();
      sendBody(body, whole, false);
      sendRequest(HttpMethod.POST, path, args, whole.size(), out, false);
      sendBody(new ByteArrayInputStream(whole.toByteArray()), out, false);
      // As with GET, the returned stream keeps the socket open until the caller closes it.
      return processResponse(sock);
    } catch (IOException e) {
      if (sock != null) {
        try { sock.close(); } catch(IOException i) {/* ignore close failure */};
      }
      throw e;
    } catch (RuntimeException e) {
      if (sock != null) {
        try { sock.close(); } catch(IOException i) {/* ignore close failure */};
      }
      throw e;
    }
  }

  /**
   * All options are set before connect. The read timeout applies to every later read, linger 0
   * makes close reset the connection so no TIME_WAIT is left, and Nagle is turned off so the small
   * request writes go out at once. A connect that takes longer than connectionTimeout ms throws.
   */
  private Socket openSocket(boolean avoidTimeWait, int connectionTimeout, int timeout) throws IOException {
    Socket socket = createSocket();
    socket.setSoTimeout(timeout);
    if (avoidTimeWait)
      socket.setSoLinger(true, 0);
    socket.setTcpNoDelay(true);
    socket.connect(address, connectionTimeout);
    return socket;
  }

  private void sendRequest(
    HttpMethod method,
    CharSequence path,
    Map<? extends CharSequence,?extends CharSequence> args,
    int length,
    OutputStream out,
    boolean chunked)
    throws IOException
  {
    // The first argument follows '?' and the rest follow '&', in map iteration order, e.g. path /q
    // with a=1 then b=2 gives "GET /q?a=1&b=2 HTTP/1.1".
    char separator = '?';
    
    EscapingWriter w = new EscapingWriter(out);
    w.append(method.toString());
    w.quote(" ");
    w.quote(path);
    
    for (Map.Entry<? extends CharSequence,?extends CharSequence> e : args.entrySet()) {
      w.quote(separator);
      w.append(e.getKey());
      w.quote("=");
      w.append(e.getValue());
      separator = '&';
    }
    
    w.quote(HTTP_VERSION + CRLF);
    w.quote("Host: ").append(address.getHostName());
    // For example, port 8080 gives "Host: name:8080", while port 80 gives only the host name.
    if (address.getPort() != DEFAULT_HTTP_PORT) {
      w.quote(':').append(Integer.toString(address.getPort()));
    }
    w.quote(CRLF);
    // The UTF-8 bytes of user:password are Base64 encoded, as HTTP Basic authentication requires.
    if (user != null && password != null) {
      String authString = user + ":" + password;
      byte[] bytes = authString.getBytes(StandardCharsets.UTF_8);
      String authStringEnc = Base64.encodeBytes(bytes);
      w.quote("Authorization: Basic " + authStringEnc);
      w.quote(CRLF);
    }
    
    // GET never gets a body header. A chunked POST declares chunked coding, and any other POST
    // declares its body's length, zero when it has none.
    if (HttpMethod.POST == method) {
      if (chunked) {
        w.quote("Transfer-Encoding: chunked");
        w.quote(CRLF);
      } else {
        w.quote("Content-Length: " + length);
        w.quote(CRLF);
      }
    }
    
    // The blank line ends the header block. Flushing pushes the buffered request to the socket
    // before any reply is awaited.
    w.quote(CRLF);
    w.flush();
  }

  private BufferedInputStream processResponse(Socket sock)
    throws IOException
  {
    // The body is later read straight from the socket stream, so the header reader must not buffer
    // past the blank line. The TerminatedInputStream is given CRLF CRLF, the sequence that ends
    // HTTP headers, for that purpose.
    TerminatedInputStream term =
      new TerminatedInputStream(sock.getInputStream(),
        (CRLF+CRLF).getBytes(StandardCharsets.US_ASCII));
    BufferedReader r = new BufferedReader(new InputStreamReader(term, StandardCharsets.UTF_8));

    // A null first line means the server closed the connection without sending a reply.
    String statLn = r.readLine();
    if (statLn == null) {
      throw new IOException("Lost connection with target <"+address.getHostName()+":"+address.getPort()+">");
    }
    Matcher m = STATUS_LINE_PATTERN.matcher(statLn);
    if (!m.matches()) {
      throw new ProtocolException("Invalid HTTP status line: "+statLn);
    }
    String statMsg = m.group(1);

    // -1 stands for "no Content-Length seen", and the body is then read until the connection ends.
    int contentLength = -1;
    String body;
    // Dispatch is on the first digit of the status code. Only 2xx returns; every other branch
    // consumes the body, closes the socket and throws.
    switch (statMsg.charAt(0)) {
    case '2':
      contentLength = skipHeaders(r);
      return resultStream(sock, contentLength);
    case '3':
      String loc = null;
      // Headers are scanned here rather than through skipHeaders so the first Location value can
      // be kept as well; the loop stops at the blank line or at end of stream.
      for (String s = r.readLine(); s != null && s.length() > 0; s = r.readLine()) {
        if (loc == null) {
          Matcher p = LOCATION_PATTERN.matcher(s);
          if (p.matches()) {
            loc = p.group(1);
          }
        }
        if (contentLength == -1) {
          Matcher p = CONTENT_LENGTH_PATTERN.matcher(s);
          if (p.find()) {
            contentLength = Integer.parseInt(p.group(1), 10);
          }
        }
      }
      // The body is drained before the socket is closed. loc stays null when no Location header
      // matched.
      exhaustBody(resultStream(sock, contentLength));
      sock.close();
      throw new RedirectException(statMsg, loc);
    case '4':
      contentLength = skipHeaders(r);
      body = gobbleBody(resultReader(sock, contentLength));
      sock.close();
      throw new BadRequestException(statMsg, body);
    case '5':
      contentLength = skipHeaders(r);
      body = gobbleBody(resultReader(sock, contentLength));
      sock.close();
      throw new BadServerException(statMsg, body);
    default:
      contentLength = skipHeaders(r);
      body = gobbleBody(resultReader(sock, contentLength));
      sock.close();
      throw new UnrecognizedStatusException(statMsg, body);
    }
  }

  /**
   * Copies the reader in 1024-char blocks, encoded as UTF-8, and a null body writes nothing. The
   * flush pushes the BufferedWriter through to the socket stream.
   */
  private void sendBody(Reader in, OutputStream out)
    throws IOException
  {
    if (in == null)
      return;
    Writer outWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    char[] buffer = new char[1024];
    for (int end = in.read(buffer); end != -1; end = in.read(buffer)) {
      outWriter.write(buffer, 0, end);
    }
    outWriter.flush();
  }


  /**
   * Copies in 1024-byte blocks. A null body writes nothing, which fits the Content-Length: 0
   * header that sendRequest wrote for it.
   */
  private void sendBody(InputStream in, OutputStream out, boolean chunked)
    throws IOException
  {
    if (in == null)
      return;

    if (chunked)
      out = new ChunkedTransferCodingOutputStream(out);

    byte[] buffer = new byte[1024];
    for (int end = in.read(buffer); end != -1; end = in.read(buffer)) {
      out.write(buffer, 0, end);
    }

    // The chunked path finishes with end() and the plain path with flush; bytes left in the
    // BufferedOutputStream would otherwise never be sent.
    if (chunked)
      ((ChunkedTransferCodingOutputStream)out).end();
    else
      out.flush();
  }


  /**
   * Reads and discards one byte at a time until read returns -1.
   */
  private void exhaustBody(InputStream is)
    throws IOException
  {
    for (int c = is.read(); c >= 0; c = is.read()) {
      /* do nothing */
    }
  }
  
  /**
   * Consumes header lines up to the blank line or end of stream and returns the first
   * Content-Length found, or -1. A value too large for an int makes parseInt throw
   * NumberFormatException.
   */
  private static int skipHeaders(BufferedReader r)
    throws IOException
  {
    int cl = -1;
    for (;;) {
      String s = r.readLine();
      if (s == null || s.length() == 0) {
        return cl;
      }
      if (cl == -1) {
        Matcher m = CONTENT_LENGTH_PATTERN.matcher(s);
        if (m.find()) {
          cl = Integer.parseInt(m.group(1), 10);
        }
      }
    }
  }
  
  /**
   * With a known length, the socket stream is wrapped in a LimitedInputStream of that length. With
   * -1 the raw socket stream is used, so reading goes on until the server closes.
   */
  private BufferedInputStream resultStream(Socket sock, int contentLength)
    throws IOException
  {
    return (
      new BufferedInputStream(
        contentLength != -1 ? 
          new LimitedInputStream(sock.getInputStream(), contentLength) :
          sock.getInputStream()
      )
    );
  }
  
  /**
   * Makes the same length choice as resultStream, and decodes the bytes as UTF-8 for error bodies.
   */
  private BufferedReader resultReader(Socket sock, int contentLength)
    throws IOException
  {
    return (
      new BufferedReader(
        new InputStreamReader(
          contentLength != -1 ?
            new LimitedInputStream(sock.getInputStream(), contentLength) :
            sock.getInputStream(),
          StandardCharsets.UTF_8)
      )
    );
  }
  
  /**
   * Returns the body text that follows any leading spaces, tabs and line breaks, e.g. "\r\n  Not
   * allowed" gives "Not allowed". It returns null when nothing else arrives. A SocketException in
   * the middle of the body ends reading and keeps the text read so far.
   */
  private String gobbleBody(Reader r)
    throws IOException
  {
    int c = r.read();
    while (c >= 0 && " \n\r\t".indexOf(c) >= 0) {
      c = r.read();
    }
    if (c < 0)
      return null;
    StringBuilder b = new StringBuilder();
    while (c >= 0) {
      b.append((char)c);
      try {
        c = r.read();
      } catch (SocketException e) {
        c = -1;
      }
    }
    r.close();
    return (b.toString());
  }

}
