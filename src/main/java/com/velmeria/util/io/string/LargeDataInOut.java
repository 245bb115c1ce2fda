/*
 * Lets strings go past the 65535-byte limit of a single DataOutput.writeUTF record. It writes a
 * chunk count first, one byte or two bytes wide, and then the string as a run of consecutive
 * writeUTF records. The matching reader takes the count and joins that many readUTF results. Short
 * strings take a fast path with one chunk and are never measured. Longer strings are counted in
 * chunks by chunkCount and then split by writeUtfChunks, both asking cutPosition where each chunk
 * ends; utfLength gives the size for the error message. A reader must use the same count width as
 * the writer.
 */
package com.velmeria.util.io.string;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * This class is a drop-in replacement for the methods {@link DataOutput#writeUTF(String)}
 * and {@link DataInput#readUTF()}, which are limited to a weak 64KB
 * of byte data.
 * The new methods can handle data sizes up
 * to 16 MB or even to 4 GB-ish.
 * <br/>
 * <b>Note:</b> The data format of this class is incompatible with
 * {@link DataOutput#writeUTF(String)} / {@link DataInput#readUTF()} and
 * you should <b>not</b> mix using the new methods with the old ones.
 */
public class LargeDataInOut {
	private static final int MAX_UTF_LENGTH = 65535;
	public static final int MAX_UTF_16MB_CHARS = 5570475;
	public static final int MAX_UTF_4GB_CHARS = 1431612075;
	/**
	 * A one-byte count allows at most 255 chunks of 65535 bytes each.
	 */
	public static final int MAX_UTF_16MB_BYTES = 255 * MAX_UTF_LENGTH;
	/**
	 * A two-byte count allows at most 65535 chunks of 65535 bytes each.
	 */
	public static final long MAX_UTF_4GB_BYTES = 65535L * MAX_UTF_LENGTH;

	/**
	 * Writes a String using {@link DataOutput#writeUTF(String)} with a one byte chunk count
	 * @param s the String
	 * @param dataOutput the DataOutput
	 * @throws IOException throws exception if String to big, max 16 MB bytes data length
	 */
	public static void writeUTF16MB(String s, DataOutput dataOutput) throws IOException {
		// Modified UTF-8 spends at most three bytes per char, so up to 21845 chars always fit one
		// writeUTF record without measuring.
		if(s.length() * 3 <= MAX_UTF_LENGTH) {
			dataOutput.writeByte(1);
			dataOutput.writeUTF(s);
		} else {
			// bigger string
			int utfLength = utfLength(s);
			// Counts the chunks that writeUtfChunks will write. A chunk may end a few bytes short of
			// 65535 where a multi-byte char would cross the limit, so there can be more chunks than
			// the encoded size divided by the limit.
			int chunks = chunkCount(s);
			// The count must fit an unsigned byte, so 255 is the largest accepted.
			if (chunks >= 256) {
				throw new UTFDataFormatException("encoded string too long: " + utfLength + " bytes");
			}
			dataOutput.writeByte(chunks);
			writeUtfChunks(s, dataOutput);
		}
	}

	/**
	 * Writes a String using {@link DataOutput#writeUTF(String)} with a two byte chunk count
	 * @param s the String
	 * @param dataOutput the DataOutput
	 * @throws IOException throws exception if String to big, max 4 GB bytes data length
	 */
	public static void writeUTF4GB(String s, DataOutput dataOutput) throws IOException {
		if(s.length() * 3 <= MAX_UTF_LENGTH) {
			dataOutput.writeShort(1);
			dataOutput.writeUTF(s);
		} else {
			// bigger string
			int utfLength = utfLength(s);
			int chunks = chunkCount(s);
			// The count must fit an unsigned short, so 65535 is the largest accepted.
			if (chunks >= MAX_UTF_LENGTH + 1) {
				throw new UTFDataFormatException("encoded string too long: " + utfLength + " bytes");
			}
			dataOutput.writeShort(chunks);
			writeUtfChunks(s, dataOutput);
		}
	}

	/**
	 * Reads a String written by {@link #writeUTF16MB(String, DataOutput)}
	 * @param dataInput the DataInput
	 * @return the String
	 * @throws IOException if reading fails
	 */
	public static String readUTF16MB(DataInput dataInput) throws IOException {
		// Masking reads the byte as unsigned, so counts from 128 to 255 do not turn negative.
		int chunks = (dataInput.readByte() & 0xFF);
		return readUTFChunks(dataInput, chunks);
	}

	/**
	 * Reads a String written by {@link #writeUTF4GB(String, DataOutput)}
	 * @param dataInput the DataInput
	 * @return the String
	 * @throws IOException if reading fails
	 */
	public static String readUTF4GB(DataInput dataInput) throws IOException {
		// Masking reads the short as unsigned, up to 65535.
		int chunks = (dataInput.readShort() & 0xFFFF);
		return readUTFChunks(dataInput, chunks);
	}

	private static String readUTFChunks(DataInput dataInput, int chunks) throws IOException {
		// A single chunk is returned directly, with no StringBuilder.
		if (chunks == 1) {
			return dataInput.readUTF();
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<chunks; i++) {
				sb.append(dataInput.readUTF());
			}
			return sb.toString();
		}
	}

	private static void writeUtfChunks(String s, DataOutput dataOutput) throws IOException {
		int startPos = 0;
		do {
			// cutPosition returns the exclusive end of the next chunk, which becomes the start of
			// the one after it.
			int nextPos = cutPosition(s, startPos);
			dataOutput.writeUTF(s.substring(startPos, nextPos));
			startPos = nextPos;
		} while(startPos < s.length());
	}

	private static int chunkCount(String s) {
		int chunks = 0;
		for (int pos = 0; pos < s.length(); pos = cutPosition(s, pos)) {
			chunks++;
		}
		return chunks;
	}

	private static int utfLength(String s) {
		int c, count = 0;
		final int strlen = s.length();
		for (int i = 0; i < strlen; i++) {
			c = s.charAt(i);
			// Char 0 falls into the two-byte branch, matching how modified UTF-8 encodes NUL.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				count++;
			} else if (c > 0x07FF) {
				count += 3;
			} else {
				count += 2;
			}
		}
		return count;
	}

	private static int cutPosition(String s, int start) {
		int strlen = s.length();
		// If every remaining char took three bytes and still fit, the rest goes in one chunk
		// without scanning.
		if( (strlen - start) * 3 < MAX_UTF_LENGTH) {
			return strlen;
		} else {
			int utfLength = 0;
			int i;
			for(i = start; i < strlen; i++) {
				int c = s.charAt(i);
				if ((c >= 0x0001) && (c <= 0x007F)) {
					utfLength++;
				} else if (c > 0x07FF) {
					utfLength += 3;
				} else {
					utfLength += 2;
				}

				// The loop stops at the first char whose bytes push the running total past 65535,
				// leaving i on that char.
				if(utfLength > MAX_UTF_LENGTH) {
					break;
				}
			}
			// A total over the limit means the loop broke, so index i begins the next chunk;
			// otherwise the remainder fits whole.
			if(utfLength >= MAX_UTF_LENGTH + 1) {
				// cut before the character that exceeded the limit
				return i;
			} else {
				return strlen;
			}
		}
	}

}
