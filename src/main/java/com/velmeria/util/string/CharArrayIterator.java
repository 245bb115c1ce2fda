/*
 * Implements CharacterIterator over the range [start, end) of a char array it holds by reference,
 * so later changes to the array are seen. reset points one instance at a new range, which lets it
 * be reused. The position may rest at end, after next runs past the range, or at start - 1, after
 * previous runs past it; current returns DONE at both.
 */
package com.velmeria.util.string;

import java.text.CharacterIterator;

/**
 * A char[] bounded {@link java.text.CharacterIterator}, similar to a {@link java.text.StringCharacterIterator}.
 *
 * For reuse see {@link #reset(char[], int, int)}.
 */
public final class CharArrayIterator implements CharacterIterator {
	private char[] chars;
	private int start;
	private int end;
	private int pos;

	/**
	 * Reset and recycle.
	 * @param chars the chars
	 * @param start the start index
	 * @param end the end index (exclusive)
	 */
	public void reset(char[] chars, int start, int end) {
		this.chars = chars;
		this.end = end;
		this.start = start;
		// Every reset moves the position back to the start of the new range.
		pos = start;
	}

	// CharacterIterator

	public char first() {
		// For an empty range the position is parked at start and DONE is returned.
		if (start >= end) {
			pos = start;
			return CharacterIterator.DONE;
		}

		pos = start;
		return chars[pos];
	}

	public char last() {
		if (start >= end) {
			pos = end;
			return CharacterIterator.DONE;
		}

		pos = end - 1;
		return chars[pos];
	}

	public char current() {
		// Both resting positions outside the range, start - 1 and end, read as DONE.
		return (pos < start || pos >= end) ? CharacterIterator.DONE : chars[pos];
	}

	public char next() {
		++pos;
		if (pos >= end) {
			pos = end;
			return CharacterIterator.DONE;
		}
		else {
			return chars[pos];
		}
	}

	public char previous() {
		--pos;
		// Stepping before the range clamps to start - 1, so a following next() returns
		// chars[start].
		if (pos <= start - 1) {
			pos = start - 1;
			return CharacterIterator.DONE;
		}
		else {
			return chars[pos];
		}
	}

	public char setIndex(int position) {
		// end is an allowed index that reads as DONE; anything outside [start, end] is rejected.
		if (position > end || position < start) {
			throw new IllegalArgumentException();
		}

		pos = position;

		return (pos < end) ? chars[pos] : CharacterIterator.DONE;
	}

	public int getBeginIndex() {
		return start;
	}

	public int getEndIndex() {
		return end;
	}

	public int getIndex() {
		return pos;
	}

	public Object clone() {
		// The clone shares the same array and starts at the beginning of the range, not at this
		// iterator's current position.
		CharArrayIterator c =  new CharArrayIterator();
		c.reset(chars, start, end);
		return c;
	}
}
