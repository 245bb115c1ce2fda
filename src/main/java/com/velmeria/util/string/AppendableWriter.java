/*
 * Adapts any Appendable to the Writer API by forwarding each write and append call straight to the
 * destination. A char array range is wrapped in a reused TextBuffer so it can be appended as a
 * CharSequence. flush and close do nothing, so the writer keeps working after close.
 */
package com.velmeria.util.string;

import java.io.IOException;
import java.io.Writer;

/**
 * A <code>Writer</code> wrapper for an <code>Appendable</code> (e.g. an {@link StringBuilder}).
 * <p/>
 * The AppendableWriter doesn't require a flush() or a close(), but it allows them to be done.
 */
public class AppendableWriter extends Writer {

	/**
	 * One wrapper instance is shared by every write(char[], int, int) call on this writer.
	 */
	private final TextBuffer wrapper = new TextBuffer();
	private final Appendable dest;

	public AppendableWriter(Appendable dest) {
		this.dest = dest;
	}

	@Override
	public AppendableWriter append(CharSequence csq) throws IOException {
		dest.append(csq);
		return this;
	}

	@Override
	public AppendableWriter append(CharSequence csq, int start, int end) throws IOException {
		dest.append(csq, start, end);
		return this;
	}

	@Override
	public AppendableWriter append(char c) throws IOException {
		dest.append(c);
		return this;
	}

	// write operations

	@Override
	public void write(int c) throws IOException {
		// The cast keeps the low 16 bits of the int, as Writer.write(int) specifies.
		dest.append((char) c);
	}

	@Override
	public void write(char cbuf[], int off, int len) throws IOException {
		// set and Appendable.append take an end index, not a length, so the end is off + len.
		wrapper.set(cbuf, off, off + len);
		dest.append(wrapper);
		wrapper.reset();
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// Converts the offset and length into the start and end indexes that Appendable expects.
		dest.append(str, off, off + len);
	}

	@Override
	public void flush() {
		// no op
	}

	@Override
	public void close() {
		// no op
	}
}
