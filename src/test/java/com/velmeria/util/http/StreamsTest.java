/*
 * Tests of the stream helpers through the request bodies and responses that use them, of the
 * chunked transfer coding and the escaping of request text, and of how SocketRequestExecutor
 * turns a failed status into an exception.
 */
package com.velmeria.util.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Drives the stream helpers through in-memory streams and, for the client and executor, through a
 * ServerSocket on a free local port that a background thread answers in raw HTTP/1.1. Input
 * sources are checked for resending after rewind, responses for which close frees the socket, and
 * the chunked and escaping coders for exact bytes. The server helpers each serve a fixed number of
 * connections, so each request needs one prior call to them.
 */
class StreamsTest {

  /**
   * A byte array stream supports mark and reset, so sources built on it can rewind.
   */
  private static InputStream bytes(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void sourcesResendOnlyWhenTheirInputCanReset() throws IOException {
    InputSource.StreamSource source = new InputSource.StreamSource(bytes("body"));
    assertTrue(source.rewind());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    source.sendTo(out);
    assertTrue(source.rewind());
    source.sendTo(out);
    assertEquals("bodybody", out.toString(StandardCharsets.UTF_8));

    // This input refuses mark and reset, so once sent it cannot be rewound.
    InputSource.StreamSource once = new InputSource.StreamSource(new FilterInputStream(bytes("x")) {
      @Override public boolean markSupported() {
        return false;
      }

      @Override public void reset() throws IOException {
        throw new IOException("no mark");
      }
    });
    once.sendTo(new ByteArrayOutputStream());
    assertFalse(once.rewind());

    // A buffered reader's body longer than the reader's own buffer is sent twice.
    String text = "é".repeat(20000);
    // é takes two bytes in UTF-8, so the check also shows that multi-byte characters survive both
    // sends.
    InputSource.ReaderSource reader = new InputSource.ReaderSource(new BufferedReader(new StringReader(text)));
    ByteArrayOutputStream twice = new ByteArrayOutputStream();
    reader.sendTo(twice);
    assertTrue(reader.rewind());
    reader.sendTo(twice);
    assertEquals(text + text, twice.toString(StandardCharsets.UTF_8));
  }

  @Test
  void socketResponseBodyCloseLeavesTheSocketOpen() throws IOException {
    Socket socket = new Socket();
    SocketResponse response = new SocketResponse(socket, 200, "OK", bytes("answer"));
    // Closing the body stream leaves the socket open and the body still readable as a string; only
    // closing the response closes the socket.
    response.bodyAsStream().close();
    assertFalse(socket.isClosed());
    assertEquals("answer", response.bodyAsString());
    response.close();
    assertTrue(socket.isClosed());
  }

  @Test
  void checkBodyReadsTheFailureMessage() {
    assertDoesNotThrow(() -> Response.checkBody(bytes("working\nsuccess\n")));
    // A busy line after fail gives BusyClusterIOException; each message is what follows the status
    // lines, kept with its line breaks.
    IOException busy = assertThrows(Response.BusyClusterIOException.class,
        () -> Response.checkBody(bytes("fail\nbusy\ntry later")));
    assertEquals("try later", busy.getMessage());
    IOException failed = assertThrows(IOException.class,
        () -> Response.checkBody(bytes("working\nfail\nbad input\nline 2")));
    assertEquals("bad input\nline 2", failed.getMessage());
  }

  @Test
  void chunkedCodingComesBackWholeAndACutStreamIsRefused() throws IOException {
    ByteArrayOutputStream coded = new ByteArrayOutputStream();
    // With 4-byte chunks, the 11 bytes written in three calls start with a chunk of size 4 and end
    // with the zero-size chunk.
    try (ChunkedTransferCodingOutputStream out = new ChunkedTransferCodingOutputStream(coded, 4)) {
      out.write("hello ".getBytes(StandardCharsets.UTF_8));
      out.write('w');
      out.write("orld".getBytes(StandardCharsets.UTF_8));
    }
    String text = coded.toString(StandardCharsets.US_ASCII);
    assertTrue(text.startsWith("4\r\nhell\r\n"), text);
    assertTrue(text.endsWith("0\r\n\r\n"), text);
    InputStream in = new ChunkedTransferDecodingInputStream(new ByteArrayInputStream(coded.toByteArray()));
    assertEquals("hello world", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(-1, in.read());

    // The size line says 5 but 7 bytes come before the CRLF, so decoding throws.
    InputStream cut = new ChunkedTransferDecodingInputStream(bytes("5\r\nabcdefg\r\n0\r\n\r\n"));
    assertThrows(IOException.class, cut::readAllBytes);
  }

  @Test
  void escapingWriterEncodesSeparatorsAndNonAsciiButNotQuotedText() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EscapingWriter w = new EscapingWriter(out);
    // quote writes as is and write escapes: space becomes +, | %7C, é its UTF-8 bytes %C3%A9, &
    // %26 and = %3D.
    w.quote("/p?");
    w.write("a b|é&c=d");
    w.quote('&');
    w.flush();
    assertEquals("/p?a+b%7C%C3%A9%26c%3Dd&", out.toString(StandardCharsets.US_ASCII));
  }

  /** Answers one request with the given status line, a Location header and a body. */
  private static void answerOnce(ServerSocket server, String status) {
    new Thread(() -> {
      try (Socket s = server.accept()) {
        InputStream in = s.getInputStream();
        // Counts consecutive CR and LF bytes and resets on any other byte, so it stops after the
        // blank line that ends the request head.
        for (int n = 0, c; n < 4 && (c = in.read()) != -1; ) {
          n = c == '\r' || c == '\n' ? n + 1 : 0;
        }
        OutputStream out = s.getOutputStream();
        // The 4-byte body lets the test check the body that the exception carries.
        out.write(("HTTP/1.1 " + status + "\r\nLocation: /elsewhere\r\nContent-Length: 4\r\n\r\nwhy!").getBytes(StandardCharsets.US_ASCII));
        out.flush();
      } catch (IOException ignored) {
      }
    }).start();
  }

  /** Answers two requests with the body that each request's Content-Length header delimits. */
  private static List<String> echoTwice(ServerSocket server) {
    // Written by the server thread and read by the test thread.
    List<String> bodies = new CopyOnWriteArrayList<>();
    new Thread(() -> {
      for (int i = 0; i < 2; i++) {
        try (Socket s = server.accept()) {
          InputStream in = s.getInputStream();
          StringBuilder head = new StringBuilder();
          for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) head.append((char) c);
          Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
          // A missing Content-Length reads an empty body, so a request that does not declare its
          // length shows up as empty in the list.
          String body = new String(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0), StandardCharsets.UTF_8);
          // The body is recorded before the answer is written, so once the client has the answer
          // the list holds it.
          bodies.add(body);
          byte[] answer = body.getBytes(StandardCharsets.UTF_8);
          OutputStream out = s.getOutputStream();
          out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
          out.write(answer);
          out.flush();
        } catch (IOException ignored) {
        }
      }
    }).start();
    return bodies;
  }

  @Test
  void postedBodiesDeclareTheirLength() throws IOException {
    try (ServerSocket server = new ServerSocket(0)) {
      List<String> bodies = echoTwice(server);
      HttpClient client = new HttpClient("localhost", server.getLocalPort());
      client.setPostTimeout(5000);
      client.postChars("/import", Map.of(), new StringReader("<products/>"));
      // åäö is 3 characters but 6 UTF-8 bytes, so the echo comes back whole only if the declared
      // length counts bytes.
      try (InputStream answer = client.postAndGetBytes("/echo", Map.of(), bytes("åäö"))) {
        assertEquals("åäö", new String(answer.readAllBytes(), StandardCharsets.UTF_8));
      }
      assertEquals(List.of("<products/>", "åäö"), bodies);
    }
  }

  @Test
  void failedStatusesBecomeTheirExceptions() throws IOException {
    try (ServerSocket server = new ServerSocket(0)) {
      SocketRequestExecutor executor = new SocketRequestExecutor();
      Request req = Request.request(Method.GET, "/x", 2000, 2000);
      Authority at = new Authority("localhost", server.getLocalPort());
      // Each call serves only the next connection, so one is made before each execute.
      answerOnce(server, "404 Not Found");
      // 404 maps to BadRequestException carrying the body, 503 to BadServerException, 302 to
      // RedirectException carrying the Location, and 600 to UnrecognizedStatusException.
      RequestFailedException notFound = assertThrows(BadRequestException.class, () -> executor.execute(req, at));
      assertEquals(404, notFound.statusCode());
      assertEquals("why!", notFound.responseBody());
      answerOnce(server, "503 Busy");
      assertEquals(503, assertThrows(BadServerException.class, () -> executor.execute(req, at)).statusCode());
      answerOnce(server, "302 Found");
      assertEquals("/elsewhere", assertThrows(RedirectException.class, () -> executor.execute(req, at)).redirectTo());
      answerOnce(server, "600 Odd");
      assertEquals(600, assertThrows(UnrecognizedStatusException.class, () -> executor.execute(req, at)).statusCode());
    }
  }
}
