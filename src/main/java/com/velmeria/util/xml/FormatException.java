/*
 * Unchecked error for malformed input, carrying a line and column that are -1 when unknown.
 */
package com.velmeria.util.xml;

/** Thrown when information cannot be decoded by some component.
  *
  */
public class FormatException extends RuntimeException {
	
   private static final long serialVersionUID = 494480926380413056L;
   private int line, col;

	public FormatException(String message, Throwable cause, int line, int col) {
		super(message, cause);
		this.line = line;
		this.col = col;
	}
	
	public FormatException(String message, int line, int col) {
		super(message + " at line " + line + ", column " + col + ".");
		this.line = line;
		this.col = col;
	}
	
	public FormatException(String message) {
		super(message);
		line = -1;
		col = -1;
	}
	
	public int line() {
		return line;
	}
	
	public int column() {
		return col;
	}
}
