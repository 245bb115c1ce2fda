/*
 * Checked IOException subtype that DiskFileNode throws when a file channel cannot be opened or
 * locked within the allowed attempts and timeout.
 */
package com.velmeria.esales.filesystem;

import java.io.IOException;

public class CouldNotLockFileException extends IOException {

    public CouldNotLockFileException() {
    }

    public CouldNotLockFileException(String message) {
        super(message);
    }

    public CouldNotLockFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public CouldNotLockFileException(Throwable cause) {
        super(cause);
    }
}
