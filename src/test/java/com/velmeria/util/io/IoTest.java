/*
 * Tests of the io helpers that the http executors and stored data rest on: LimitedInputStream,
 * TerminatedInputStream, TolerantGZIPInputStream and LargeDataInOut, each on its rule.
 */
package com.velmeria.util.io;

import static org.junit.jupiter.api.Assertions.*;

import com.velmeria.util.io.stream.LimitedInputStream;
import com.velmeria.util.io.stream.TerminatedInputStream;
import com.velmeria.util.io.stream.TolerantGZIPInputStream;
import com.velmeria.util.io.string.LargeDataInOut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;

class IoTest {
  /**
   * Encodes as UTF-8, so "é" becomes two bytes, both above 0x7F, which the accented terminator
   * case relies on.
   */
  private static InputStream bytes(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] gzip(String s) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the gzip stream before toByteArray writes the member's trailer; without it the
    // member would be incomplete.
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
      gz.write(s.getBytes(StandardCharsets.UTF_8));
    }
    return out.toByteArray();
  }

  @Test
  void limitedStreamStopsAtItsBudgetForReadsAndSkips() throws IOException {
    InputStream inner = bytes("0123456789");
    // A budget of 6 over 10 bytes: read takes "0", skip takes "12" and readAllBytes gets "345", so
    // the next read gives -1. The inner stream still yields '6', so nothing past the budget was
    // taken from it.
    LimitedInputStream limited = new LimitedInputStream(inner, 6);
    assertEquals('0', limited.read());
    assertEquals(2, limited.skip(2));
    assertEquals("345", new String(limited.readAllBytes(), StandardCharsets.UTF_8));
    assertEquals(-1, limited.read());
    assertEquals('6', inner.read());
    // Expected to skip to the end of "abc" and return 3, as the inner stream ends before the
    // budget of 10.
    assertEquals(3, new LimitedInputStream(bytes("abc"), 10).skip());
  }

  @Test
  void terminatedStreamDeliversTheTerminatorAndEndsAfterIt() throws IOException {
    byte[] end = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
    InputStream in = bytes("A: 1\r\nB\r\n\r\nbody");
    assertEquals("A: 1\r\nB\r\n\r\n", new String(new TerminatedInputStream(in, end).readAllBytes(), StandardCharsets.US_ASCII));
    assertEquals('b', in.read());
    // A repeated first byte, a match that falls back part way and bytes above 0x7F end it too.
    InputStream repeated = bytes("A\r\r\n\r\nbody");
    // The first '\r' starts a match that the second '\r' breaks, and that second '\r' must begin
    // the match that completes.
    assertEquals("A\r\r\n\r\n", new String(new TerminatedInputStream(repeated, end).readAllBytes(), StandardCharsets.US_ASCII));
    InputStream overlap = bytes("ababacrest");
    // After "abab" fails against "abac", the last "ab" is still a prefix, so the match goes on and
    // ends after "ababac".
    assertEquals("ababac", new String(new TerminatedInputStream(overlap, "abac".getBytes(StandardCharsets.US_ASCII)).readAllBytes(), StandardCharsets.US_ASCII));
    InputStream accented = bytes("café!");
    assertEquals("café", new String(new TerminatedInputStream(accented, "é".getBytes(StandardCharsets.UTF_8)).readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void tolerantGzipReadsEveryMemberAndEndsAtTrailingGarbage() throws IOException {
    ByteArrayOutputStream two = new ByteArrayOutputStream();
    two.write(gzip("first "));
    two.write(gzip("second"));
    two.write("not gzip".getBytes(StandardCharsets.US_ASCII));
    InputStream in = new TolerantGZIPInputStream(new ByteArrayInputStream(two.toByteArray()));
    assertEquals("first second", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    // Input that is not gzip from its start still fails with ZipException, either at construction
    // or on the first read.
    assertThrows(ZipException.class, () -> new TolerantGZIPInputStream(bytes("not gzip at all")).read());
  }

  @Test
  void largeDataWritesAChunkCountAndReadsTheWholeStringBack() throws IOException {
    // 40000 "é" plus "x" make 80001 UTF-8 bytes. At 65535 bytes a chunk, as the mixed case below
    // implies, 32767 "é" (65534 bytes) fill the first chunk and the remaining 14467 bytes go into
    // the second.
    String big = "é".repeat(40000) + "x";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LargeDataInOut.writeUTF16MB(big, new DataOutputStream(out));
    LargeDataInOut.writeUTF4GB(big, new DataOutputStream(out));
    byte[] written = out.toByteArray();
    assertEquals(2, written[0]);
    // The two records are read back in the order they were written, so each reader must consume
    // exactly its own bytes.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(written));
    assertEquals(big, LargeDataInOut.readUTF16MB(in));
    assertEquals(big, LargeDataInOut.readUTF4GB(in));
    // The first chunk ends short of the limit before the two-byte char, so three chunks are needed.
    String mixed = "a".repeat(65534) + "é" + "a".repeat(65534);
    ByteArrayOutputStream mixedOut = new ByteArrayOutputStream();
    LargeDataInOut.writeUTF16MB(mixed, new DataOutputStream(mixedOut));
    // The mixed string is 131070 bytes: 65534 'a', then "é" with 65533 'a' (65535 bytes), then one
    // 'a'. The round trip checks that no char is split across chunks.
    assertEquals(mixed, LargeDataInOut.readUTF16MB(new DataInputStream(new ByteArrayInputStream(mixedOut.toByteArray()))));
  }
}
