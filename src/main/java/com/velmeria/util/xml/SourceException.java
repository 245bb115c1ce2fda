/*
 * Checked exception for errors while reading XML. It keeps the line and column, prefixes the
 * message with a fixed phrase, and can convert itself to an IOException.
 */
package com.velmeria.util.xml;

import java.io.IOException;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * Exception that may be thrown when reading XML documents.
 *
 */
public class SourceException extends Exception {
    
    private static final long serialVersionUID = -7310487189445514802L;
    private final int line;
    private final int col;
   
   SourceException(XMLStreamException cause) {
      // Line and column come from the StAX Location, with -1 for both when the location is null.
      this(cause.getMessage(), lineNumber(cause.getLocation()), columnNumber(cause.getLocation()), cause);
   }

   
   private static int lineNumber(Location loc) {
       return loc != null ? loc.getLineNumber() : -1;
   }

   private static int columnNumber(Location loc) {
       return loc != null ? loc.getColumnNumber() : -1;
   }
   
   SourceException(String message, int line, int col, Throwable e) {
      super("Error reading XML document. " + message, e);
      this.line = line;
      this.col = col;
    }

public int line() {
    return line;
}

public int column() {
    return col;
}

/** Converts this to an <code>IOException</code> */
public IOException toIOException() {
    // The position is added to the message here because the constructor message does not contain
    // it; the original cause is carried over.
    return new IOException(getMessage() + " Line " + line + ", column " + col + ".", getCause());
}

}
