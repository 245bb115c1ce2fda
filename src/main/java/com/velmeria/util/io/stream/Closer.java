/*
 * A single close action that callers supply to the socket stream wrappers.
 */
package com.velmeria.util.io.stream;

import java.io.IOException;

public interface Closer {
	public void close() throws IOException;
}
