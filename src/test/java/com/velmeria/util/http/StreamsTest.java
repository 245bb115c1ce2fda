/*
 * Tests of the stream helpers through the request bodies and responses that use them.
 */
package com.velmeria.util.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StreamsTest {

  private static InputStream bytes(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void streamSourceResendsOnlyWhenTheStreamCanReset() throws IOException {
    InputSource.StreamSource source = new InputSource.StreamSource(bytes("body"));
    assertTrue(source.rewind());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    source.sendTo(out);
    assertTrue(source.rewind());
    source.sendTo(out);
    assertEquals("bodybody", out.toString(StandardCharsets.UTF_8));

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
  }

  @Test
  void socketResponseBodyCloseLeavesTheSocketOpen() throws IOException {
    Socket socket = new Socket();
    SocketResponse response = new SocketResponse(socket, 200, "OK", bytes("answer"));
    response.bodyAsStream().close();
    assertFalse(socket.isClosed());
    assertEquals("answer", response.bodyAsString());
    response.close();
    assertTrue(socket.isClosed());
  }

  @Test
  void checkBodyReadsTheFailureMessage() {
    assertDoesNotThrow(() -> Response.checkBody(bytes("working\nsuccess\n")));
    IOException busy = assertThrows(Response.BusyClusterIOException.class,
        () -> Response.checkBody(bytes("fail\nbusy\ntry later")));
    assertEquals("try later", busy.getMessage());
    IOException failed = assertThrows(IOException.class,
        () -> Response.checkBody(bytes("working\nfail\nbad input\nline 2")));
    assertEquals("bad input\nline 2", failed.getMessage());
  }
}
