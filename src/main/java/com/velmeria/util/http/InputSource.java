/*
 * Represents a request body that the executor writes to a connection and, where possible, writes
 * again on a repeat attempt. sendTo streams the content, rewind must return true before a repeat
 * send, and length gives the byte count or -1 when it is unknown. String and file sources can
 * always be resent; reader and stream sources can be resent only when their input supports mark
 * and reset.
 */
package com.velmeria.util.http;

import com.velmeria.esales.filesystem.FileNode;
import com.velmeria.util.io.IOUtils;
import com.velmeria.util.io.stream.CountingInputStream;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public abstract class InputSource {
  abstract void sendTo(OutputStream out) throws IOException;
  abstract boolean rewind();
  /**
   * -1 means the length is unknown; sources of a fixed size override this.
   */
  long length() {
    return -1;
  }

  /** Simple String input source. */
  public static class StringSource extends InputSource {
    private final byte[] s;

    public StringSource(String s) {
      // Encoded once here, so length counts UTF-8 bytes; for example, é counts as 2.
      this.s = s.getBytes(StandardCharsets.UTF_8);
    }

    @Override void sendTo(OutputStream out) throws IOException {
      out.write(s);
    }

    @Override boolean rewind() {
      return true;
    }

    @Override
    public long length() {
      return s.length;
    }
  }

  /** Simple Reader as input source. */
  public static class ReaderSource extends InputSource {
    /** Chars that rewind can return over, 2 MB of buffer. */
    private static final int MARK_LIMIT = 1 << 20;
    private final Reader in;
    boolean bodyConsumed = false;

    public ReaderSource(Reader in) {
      this.in = in;
    }

    @Override void sendTo(OutputStream out) throws IOException {
      // Set before reading, so a send that fails halfway still needs a reset before the next one.
      bodyConsumed = true;
      if(in.markSupported()){
        // Marks the start so that reset can return here after the whole body is read. A
        // BufferedReader allocates the whole read-ahead limit once reading passes its own buffer,
        // so the limit is one that can be allocated, and a longer body cannot be rewound. For a
        // reader without mark support, reset throws and rewind returns false.
        in.mark(MARK_LIMIT);
      }
      Writer outWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      char[] buffer = new char[1024];
      for (int end = in.read(buffer); end != -1; end = in.read(buffer)) {
        outWriter.write(buffer, 0, end);
      }
      // Flushed but not closed, which leaves the connection's stream open.
      outWriter.flush();
    }

    @Override boolean rewind() {
      if (!bodyConsumed) {
        return true;
      }
      try {
        in.reset();
        bodyConsumed = false;
        return true;
      } catch (IOException e) {
        return false;
      }
    } 
  }

  /** Simple InputStream input source. */
  public static class StreamSource extends InputSource {
    /**
     * Tracks the bytes read so that rewind can tell whether anything has been sent yet.
     */
    private final CountingInputStream in;

    public StreamSource(InputStream in) {
      this.in = new CountingInputStream(in);
    }

    public InputStream getStream(){
      // Reading through this stream advances the count that rewind checks.
      return in;
    }
    
    @Override void sendTo(OutputStream out) throws IOException {
      if (in.markSupported()){
        in.mark(Integer.MAX_VALUE);
      }
      IOUtils.copy(in, out);
    }

    @Override boolean rewind() {
      // Nothing has been read yet, so no reset is needed.
      if (in.getCount() == 0) {
        return true; 
      }
      try {
        in.reset();
        in.resetCount();
        return true;
      } catch (IOException e) {
        return false;
      }
    }
  }

  /** Simple file input source. */
  public static class FileSource extends InputSource {
    private final FileNode file;
    
    public FileSource(FileNode file) {
      this.file = file;
    }
    
    @Override void sendTo(OutputStream out) throws IOException {
      // Opens a fresh stream for each send and closes it afterwards, which is why rewind can
      // always succeed.
      try (InputStream fis = file.inputStream()) {
        IOUtils.copy(fis, out);
      }
    }

    @Override boolean rewind() {
      return true;
    }

    @Override
    long length() {
      return file.fileSize();
    }
  }
}
