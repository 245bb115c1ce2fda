/*
 * Tests of the file system part: FilePool's streams over more files than the pool keeps open, read
 * in turn, each revived where it stopped; and DiskFileNode's locked streams.
 */
package com.velmeria.esales.filesystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesystemTest {
  @Test
  void streamsOverMoreFilesThanTheLimitReadEachFileWhole(@TempDir Path dir) throws Exception {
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
      assertArrayEquals(data[f], out[f].toByteArray());
    }
  }

  @Test
  void lockedStreamsWriteInPlaceOrAppendAndFreeTheLockOnClose(@TempDir Path dir) throws Exception {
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
    CouldNotLockFileException e = assertThrows(CouldNotLockFileException.class,
        () -> file.getSibling("missing").lockedInputStream(3, 30, TimeUnit.MILLISECONDS));
    assertTrue(e.getCause() instanceof NoSuchFileException, String.valueOf(e.getCause()));
    assertThrows(IllegalArgumentException.class, () -> file.lockedInputStream(0, 1, TimeUnit.SECONDS));
  }
}
