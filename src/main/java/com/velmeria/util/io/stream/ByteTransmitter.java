/*
 * Moves bytes from an InputStream to an OutputStream through a byte buffer, either into a caller's
 * stream or into a ByteArrayOutputStream returned as an array. Overloads without a buffer allocate
 * a new 4096-byte one per call. All paths end in the long copy loop, which repeats single
 * read-and-write steps until the limit is reached or the source reports end of stream. The shared
 * instance holds no mutable state.
 */
package com.velmeria.util.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helps you with the transmission of bytes from an InputStream to an OutputStream. Stateless and thread-safe.
 *
 */
public class ByteTransmitter {

	private static final ByteTransmitter INSTANCE = new ByteTransmitter();
	
	/**
	 * A ByteTransmitter is stateless so there is no need to create new instances.
	 */
	public static ByteTransmitter get() { return INSTANCE; }

	/**
	 * Copy at most max bytes from from to to.
	 */
	public long copy(InputStream from, OutputStream to, long max) throws IOException
	{
		return copy(from, to, max, newBuffer());
	}
	
	/**
	 * Copy at most max bytes from from to to.
	 */
	public long copy(InputStream from, OutputStream to, long max, byte[] buffer) throws IOException
	{
		if (buffer.length < 1) 
			throw new IllegalArgumentException("Buffer must have capacity > 0.");
		
		long remaining = max;
		while (remaining > 0) 
		{
			int intMax = (int) Math.min(Integer.MAX_VALUE, remaining);
			long len = copy(from, to, intMax, buffer);
			if (len == -1) 
				break;
			remaining -= len;
		}
		// The count actually copied; with max 0 the loop never runs and nothing is read.
		return max - remaining;
	}
	
	private int copy(InputStream from, OutputStream to, int max, byte[] buffer) throws IOException
	{
		// One read of at most the buffer size or the remaining limit; the bytes read are written
		// before returning, and -1 writes nothing.
		int len = from.read(buffer, 0, Math.min(buffer.length, max));
		if (len != -1) to.write(buffer, 0, len);
		return len;
	}
	
	/**
	 * Reads the entire content of an InputStream, returns it as a byte[].
	 */	
	public byte[] read(InputStream toRead) throws IOException 
	{
		return read(toRead, Long.MAX_VALUE, newBuffer());
	}
	
	/**
	 * Reads at most max bytes from an InputStream, returns them as a byte[].
	 */	
	public byte[] read(InputStream toRead, long max) throws IOException 
	{
		return read(toRead, max, newBuffer());
	}
	
	/**
	 * Reads at most max bytes from an InputStream, returns them as a byte[].
	 */	
	public byte[] read(InputStream toRead, long max, byte[] buffer) throws IOException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(toRead, out, max, buffer);
		return out.toByteArray();
	}

	private byte[] newBuffer()
	{
		return new byte[4096];
	}

}
