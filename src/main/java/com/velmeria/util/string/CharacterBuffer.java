/*
 * Holds a growable window [start, end) over a public char array, filled by static append helpers.
 * The helpers are generic in the subtype, so callers get their own type back. Each append doubles
 * the array when the live chars plus the new ones exceed its length. If the content does not begin
 * at index 0, the helpers first shift it left so new chars go right after it. The fields are
 * public, and callers must keep start <= end <= characters.length.
 */
package com.velmeria.util.string;

import java.util.Arrays;

/**
 * An output character buffer. Holds a char[] and is a temporary
 * representation of a String.
 */
public class CharacterBuffer {

	public char[] characters;
	public int start;
	public int end;

	@Override
	public String toString() {
		// A buffer with no array yet reads as the empty string.
		return characters != null ? new String(characters, start, end - start) : "";
	}

	public static <B extends CharacterBuffer>
	B append(char[] source, int start, int end, B dest) {
		int sourceLength = end - start;
		// An empty source returns at once, with no allocation or shift.
		if (sourceLength == 0) {
			return dest;
		}
		
		int destLength = dest.end - dest.start;
		// Only live chars count toward the required size, because the shift below reclaims space
		// before start.
		int required = destLength + sourceLength;
		int capacity = dest.characters == null ? 0 : dest.characters.length;
		if (required > capacity) {
			// Doubles from at least 1: with capacity 0 and 5 required, the length goes 2, 4, 8.
			int newLength = Math.max(1, capacity) * 2;
			while (newLength < required) {
				newLength *= 2;
			}
			if (dest.characters != null) {
				dest.characters = Arrays.copyOf(dest.characters, newLength);
			}
			else {
				dest.characters = new char[newLength];
			}
		}
		char[] destChars = dest.characters;
		// Moves the live chars to index 0 so the capacity check above holds: with 3 live chars at
		// start 6 in an 8-slot array, they move to 0..2 and the new chars go from 3.
		if (dest.start > 0) {
			if (destChars != null) {
				System.arraycopy(destChars, dest.start, destChars, 0, destLength);
			}
			dest.start = 0;
			dest.end = destLength;
		}
		// The new chars are copied directly after the live ones.
		System.arraycopy(source, start, destChars, dest.end, sourceLength);
		dest.end += sourceLength;
		return dest;
	}

	public static <B extends CharacterBuffer>
	B append(CharSequence source, int start, int end, B dest) {
		int destLength = dest.end - dest.start;
		int sourceLength = end - start;
		int required = destLength + sourceLength;
		int capacity = dest.characters == null ? 0 : dest.characters.length;
		if (required > capacity) {
			int newLength = Math.max(1, capacity) * 2;
			while (newLength < required) {
				newLength *= 2;
			}
			if (dest.characters != null) {
				dest.characters = Arrays.copyOf(dest.characters, newLength);
			}
			else {
				dest.characters = new char[newLength];
			}
		}
		char[] destChars = dest.characters;
		if (dest.start > 0) {
			if (destChars != null) {
				System.arraycopy(destChars, dest.start, destChars, 0, destLength);
			}
			dest.start = 0;
			dest.end = destLength;
		}
		int pos = dest.end;
		// Copies one char at a time through charAt, since a CharSequence offers no bulk copy.
		for (int i = start; i < end; i++) {
			destChars[pos++] = source.charAt(i);
		}
		dest.end = pos;
		return dest;
	}

	public static <B extends CharacterBuffer>
	B append(char c, B dest) {
		// On a fresh buffer the first char gets a one-slot array.
		if (dest.characters == null) {
			dest.characters = new char[1];
		}
		else if (dest.end == dest.characters.length) {
			// run out of capacity
			if (dest.start > 0) {
				// first try to squeeze in space by left shifting the contents to the initial position
				int destLength = dest.end - dest.start;
				System.arraycopy(dest.characters, dest.start, dest.characters, 0, destLength);
				dest.end = destLength;
				dest.start = 0;
			}
			else {
				// otherwise duplicate it
				dest.characters = Arrays.copyOf(dest.characters, dest.characters.length * 2);
			}
		}
		// Writes at end, then advances end.
		dest.characters[dest.end++] = c;
		return dest;
	}
}
