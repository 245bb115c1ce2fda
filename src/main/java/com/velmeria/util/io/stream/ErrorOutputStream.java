/*
 * An OutputStream on which every single-byte write fails with an IOException, storing nothing.
 */
package com.velmeria.util.io.stream;

import java.io.IOException;
import java.io.OutputStream;

public class ErrorOutputStream extends OutputStream {

	@Override
	public void write(int b) throws IOException {
		throw new IOException("ErrorOutputStream");
	}

}
