/*
 * Moves characters from a Reader to a Writer through a char buffer, either into a caller's Writer
 * or into a CharArrayWriter whose contents come back as an array. Every overload without a buffer
 * argument supplies a new 2048-char buffer, and all paths end in the buffered long copy loop. That
 * loop calls the private int copy until the limit is met or the Reader reports end of stream. No
 * field changes after construction, so the one shared instance serves every caller.
 */
package com.velmeria.util.io.chars;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Helps you with the transmission of chars from a Reader to a Writer. Stateless and thread-safe.
 *
 */
public class CharTransmitter {

	private static final CharTransmitter INSTANCE = new CharTransmitter();
	
	/**
	 * A CharTransmitter is stateless so there is no need to create new instances.
	 */
	public static CharTransmitter get() { return INSTANCE; }

	/**
	 * Copy at most max chars from from to to. Uses a local buffer, allocates it on the heap.
	 */
	public long copy(Reader from, Writer to, long max) throws IOException
	{
		return copy(from, to, max, newBuffer());
	}
	
	/**
	 * Copy at most max chars from from to to.
	 */
	public long copy(Reader from, Writer to, long max, char[] buffer) throws IOException
	{
		if (buffer.length < 1) 
			throw new IllegalArgumentException("Buffer must have capacity > 0.");
		
		long remaining = max;
		while (remaining > 0) 
		{
			// Clamps each step to int range; e.g. max 5000 with 3000 chars available copies 2048,
			// then 952, then sees -1 and returns 3000.
			int intMax = (int) Math.min(Integer.MAX_VALUE, remaining);
			long len = copy(from, to, intMax, buffer);
			if (len == -1) 
				break;
			remaining -= len;
		}
		return max - remaining;
	}
	
	private int copy(Reader from, Writer to, int max, char[] buffer) throws IOException
	{
		int len = from.read(buffer, 0, Math.min(buffer.length, max));
		if (len != -1) to.write(buffer, 0, len);
		return len;
	}
	
	/**
	 * Reads the entire content of a Reader, returns it as a char[].
	 */	
	public char[] read(Reader toRead) throws IOException 
	{
		return read(toRead, Long.MAX_VALUE, newBuffer());
	}
	
	/**
	 * Reads at most max chars from a Reader, returns them as a char[].
	 */	
	public char[] read(Reader toRead, long max) throws IOException 
	{
		return read(toRead, max, newBuffer());
	}
	
	/**
	 * Reads at most max chars from a Reader, returns them as a char[].
	 */	
	public char[] read(Reader toRead, long max, char[] buffer) throws IOException 
	{
		CharArrayWriter out = new CharArrayWriter();
		copy(toRead, out, max, buffer);
		return out.toCharArray();
	}	

	private char[] newBuffer()
	{
		return new char[2048];
	}


}
