/*
 * Tests of the file system part: FilePool's streams over more files than the pool keeps open, read
 * in turn or by two threads at once, each revived where it stopped; and DiskFileNode's locked
 * streams and synced writes.
 */
package com.velmeria.esales.filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes small files into a temporary directory, wraps it in a DiskFileNode and reads or writes
 * them through a FilePool or through the node's locked streams. The pool tests keep several
 * streams open at once, interleaved in one thread or split over two, and compare every byte read
 * with what was written. The lock test writes, appends and reads back, and checks that a missing
 * file or a held lock makes locking fail.
 */
class FilesystemTest {
  @Test
  void streamsOverMoreFilesThanTheLimitReadEachFileWhole(@TempDir Path dir) throws Exception {
    // Byte i of file f is i*7+f, so the files differ at every position and a byte taken from the
    // wrong file breaks the comparison.
    byte[][] data = new byte[3][5000];
    for (int f = 0; f < 3; f++) {
      for (int i = 0; i < data[f].length; i++) {
        data[f][i] = (byte) (i * 7 + f);
      }
      Files.write(dir.resolve("f" + f), data[f]);
    }
    FilePool pool = new FilePool(new DiskFileNode(dir.toFile()), 1, 3, 1, TimeUnit.SECONDS);
    InputStream[] in = new InputStream[3];
    ByteArrayOutputStream[] out = new ByteArrayOutputStream[3];
    for (int f = 0; f < 3; f++) {
      in[f] = pool.inputStream("f" + f);
      out[f] = new ByteArrayOutputStream();
    }
    byte[] buffer = new byte[333];
    // 15 rounds read 5000 bytes; a stream that repeats bytes stops at the bound.
    for (boolean more = true; more && out[0].size() <= 5000; ) {
      more = false;
      // Each round takes up to 333 bytes and then one single byte from each file in turn, using
      // both read methods, so every stream is read between reads of the others.
      for (int f = 0; f < 3; f++) {
        int n = in[f].read(buffer);
        if (n > 0) {
          out[f].write(buffer, 0, n);
          more = true;
        }
        int b = in[f].read();
        if (b != -1) {
          out[f].write(b);
          more = true;
        }
      }
    }
    for (int f = 0; f < 3; f++) {
      in[f].close();
      // Comparing whole arrays shows that no byte was skipped or repeated across the interleaved
      // reads.
      assertArrayEquals(data[f], out[f].toByteArray());
    }
  }

  /**
   * Reads one byte per call until end of stream, so every byte goes through the single-byte read.
   */
  private static byte[] byteByByte(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1; c = in.read()) {
      out.write(c);
    }
    return out.toByteArray();
  }

  @Test
  void aThreadReadingWhileAnotherOpensAndClosesStreamsThatEvictItBothFinish(@TempDir Path dir) throws Exception {
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    Files.write(dir.resolve("a"), data);
    Files.write(dir.resolve("b"), data);
    FilePool pool = new FilePool(new DiskFileNode(dir.toFile()), 1, 3, 1, TimeUnit.SECONDS);
    InputStream a = pool.inputStream("a");
    ExecutorService threads = Executors.newFixedThreadPool(2, r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    });
    // Opens b as many times as a has bytes, reading one byte and closing each time, while the
    // other thread reads a.
    Callable<byte[]> openAndClose = () -> {
      ByteArrayOutputStream firsts = new ByteArrayOutputStream();
      for (int i = 0; i < data.length; i++) {
        try (InputStream b = pool.inputStream("b")) {
          firsts.write(b.read());
        }
      }
      return firsts.toByteArray();
    };
    // invokeAll cancels a task still running after 10 seconds and get then throws, so a stalled
    // reader fails the test; daemon threads keep nothing alive after it.
    List<Future<byte[]>> done = threads.invokeAll(List.of(() -> byteByByte(a), openAndClose), 10, TimeUnit.SECONDS);
    assertArrayEquals(data, done.get(0).get());
    // Only the count is checked: all 3000 opens each read and closed.
    assertEquals(data.length, done.get(1).get().length);
    threads.shutdown();
  }

  @Test
  void lockedStreamsWriteInPlaceOrAppendAndFreeTheLockOnClose(@TempDir Path dir) throws Exception {
    // The test never creates the directory sub, yet the first locked write succeeds.
    FileNode file = new DiskFileNode(dir.toFile()).getChild("sub", "data.txt");
    try (OutputStream out = file.lockedOutputStream(false, 1, 1, TimeUnit.SECONDS)) {
      out.write("0123456789".getBytes(StandardCharsets.UTF_8));
    }
    // Without append, writing starts at the beginning and the bytes after it stay.
    try (OutputStream out = file.lockedOutputStream(false, 1, 1, TimeUnit.SECONDS)) {
      out.write("ab".getBytes(StandardCharsets.UTF_8));
    }
    try (OutputStream out = file.lockedOutputStream(true, 1, 1, TimeUnit.SECONDS)) {
      out.write("!".getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = file.lockedInputStream(1, 1, TimeUnit.SECONDS)) {
      assertEquals("ab23456789!", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // Locking a missing file fails with its NoSuchFileException as cause; a first argument of zero
    // is refused.
    CouldNotLockFileException e = assertThrows(CouldNotLockFileException.class,
        () -> file.getSibling("missing").lockedInputStream(3, 30, TimeUnit.MILLISECONDS));
    assertTrue(e.getCause() instanceof NoSuchFileException, String.valueOf(e.getCause()));
    assertThrows(IllegalArgumentException.class, () -> file.lockedInputStream(0, 1, TimeUnit.SECONDS));
    // A lock that another stream of this process holds is waited for like any other.
    try (OutputStream held = file.lockedOutputStream(true, 1, 1, TimeUnit.SECONDS)) {
      assertThrows(CouldNotLockFileException.class, () -> file.lockedInputStream(2, 50, TimeUnit.MILLISECONDS));
      // lock() on the held file returns false.
      assertFalse(file.lock());
    }
    // A synced write rewrites the file unless it appends.
    file.writeToFileSynced("new");
    file.writeToFileSynced(" text", true);
    try (InputStream in = file.lockedInputStream(1, 1, TimeUnit.SECONDS)) {
      assertEquals("new text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
