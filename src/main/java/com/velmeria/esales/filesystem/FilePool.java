/*
 * Opens read streams on files under one root node while capping how many underlying file handles
 * stay open at once. Each stream from inputStream is a RevivableFileInputStream that reads through
 * lockedInputStream and counts its byte position. OpenFileCache registers open streams in access
 * order and, once more than the limit are registered, temporarily closes the eldest. A temporarily
 * closed stream reopens, relocks and skips back to its position on its next read, so callers see
 * one continuous stream. closeAllTemporarily releases every registered handle at once, and streams
 * revive lazily afterward.
 */
package com.velmeria.esales.filesystem;

import com.velmeria.util.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FilePool {

    /**
     * Root against which inputStream and exists resolve each path through getChild.
     */
    private final FileNode fileNode;
    private final OpenFileCache openFiles;
    /**
     * Retry settings passed to lockedInputStream whenever a stream is opened or revived.
     */
    private final int attempts;
    private final long totalTimeout;
    private final TimeUnit unit;

    public FilePool(FileNode fileNode, int limit, int attempts, long totalTimeout, TimeUnit unit) {
        this.fileNode = fileNode;
        this.openFiles = new OpenFileCache(limit);
        this.attempts = attempts;
        this.totalTimeout = totalTimeout;
        this.unit = unit;
    }

    /**
     * Whatever takes the map's lock and a stream's lock together holds the pool's lock first:
     * opening, reading and closing a stream, and closeAllTemporarily. So a thread that holds a
     * stream while it waits for the map cannot meet one that holds the map while it waits for that
     * stream.
     */
    public synchronized InputStream inputStream(String path) throws IOException {
        return new RevivableFileInputStream(fileNode.getChild(path));
    }

    public boolean exists(String path) {
        return fileNode.getChild(path).exists();
    }

    public synchronized void closeAllTemporarily() {
        openFiles.closeAllTemporarily();
    }

    private static class OpenFileCache {

        private final Map<RevivableFileInputStream, Boolean> openFiles;

        private OpenFileCache(final int limit) {
            openFiles =
                    Collections.synchronizedMap(new LinkedHashMap<RevivableFileInputStream, Boolean>(limit, 0.75f, true) {

                        private static final long serialVersionUID = 781373956363597476L;

                        @Override
                        protected boolean removeEldestEntry(Map.Entry<RevivableFileInputStream, Boolean> eldest) {
                            // Eviction starts once size exceeds the limit: with limit 2, opening a
                            // third stream temporarily closes the eldest and drops it from the
                            // map, and that stream revives on its next read.
                            boolean result = size() > limit;
                            if (result) {
                                eldest.getKey().closeTemporarily();
                            }
                            return result;
                        }
                    });
        }

        public void add(RevivableFileInputStream inputStream) {
            openFiles.put(inputStream, Boolean.TRUE);
        }

        public void remove(RevivableFileInputStream inputStream) {
            openFiles.remove(inputStream);
        }

        public void closeAllTemporarily() {
            // Iterating a synchronizedMap view requires holding the map's lock; after the handles
            // are released the map is emptied, and each stream re-adds itself on revival.
            synchronized (openFiles) {
                for (RevivableFileInputStream openFile : openFiles.keySet()) {
                    openFile.closeTemporarily();
                }
                openFiles.clear();
            }
        }

    }

    private class RevivableFileInputStream extends InputStream {

        private final FileNode streamFile;
        /**
         * Null while temporarily closed; reviveIfNeeded reopens it.
         */
        private InputStream inputStream = null;
        /**
         * Bytes consumed so far, kept across closes so a reopened stream can skip back to this
         * offset.
         */
        private long position = 0;
        private long markPosition = 0;
        /**
         * Close failure recorded by closeTemporarily; once set, revival refuses and close rethrows
         * it.
         */
        private IOException closeException = null;

        public RevivableFileInputStream(FileNode streamFile) throws IOException {
            this.streamFile = streamFile;
            // Opens and locks at once, so a missing or locked file fails in the constructor.
            reviveIfNeeded();
        }

        @Override
        public int read() throws IOException {
            synchronized (FilePool.this) {
                synchronized (this) {
                    reviveIfNeeded();
                    int n = inputStream.read();
                    if (n != -1) {
                        position++;
                    }
                    return n;
                }
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (FilePool.this) {
                synchronized (this) {
                    reviveIfNeeded();
                    int n = inputStream.read(b, off, len);
                    if (n != -1) {
                        position += n;
                    }
                    return n;
                }
            }
        }

        @Override
        public synchronized int available() throws IOException {
            // Reports 0 while temporarily closed instead of reopening the file.
            return inputStream == null ? 0 : inputStream.available();
        }

        @Override
        public synchronized long skip(long n) throws IOException {
            // While closed the skip is only recorded and returns n in full, e.g. 100 even if fewer
            // bytes remain; the next revival skips the file to the new position.
            if (inputStream == null) {
                position += n;
                return n;
            } else {
                long result = inputStream.skip(n);
                position += result;
                return result;
            }
        }

        @Override
        public synchronized void mark(int readlimit) {
            // readlimit is ignored, because reset reopens the file and can return to any earlier
            // position.
            markPosition = position;
        }

        @Override
        public synchronized void reset() throws IOException {
            position = markPosition;
            // Reset just drops the handle; the next read reopens and skips to the marked position.
            closeTemporarily();
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public void close() throws IOException {
            // Releases the handle and unregisters, then reports any close failure recorded earlier
            // or just now.
            synchronized (FilePool.this) {
                synchronized (this) {
                    closeTemporarily();
                    openFiles.remove(this);
                    if (closeException != null) {
                        throw closeException;
                    }
                }
            }
        }

        private synchronized void reviveIfNeeded() throws IOException {
            if (inputStream != null) {
                return;
            }
            if (closeException != null) {
                throw closeException;
            }
            // Reopening takes a fresh lock with the pool's retry settings.
            inputStream = streamFile.lockedInputStream(attempts, totalTimeout, unit);
            skipToPosition();
            // Registering may evict the eldest other stream, keeping the registered count within
            // the limit.
            openFiles.add(this);
        }

        private synchronized void skipToPosition() throws IOException {
            // InputStream.skip may skip fewer bytes than asked, so the shortfall goes to
            // IOUtils.skip; e.g. position 5000 and a first skip of 4096 leave 904.
            long remaining = position - inputStream.skip(position);
            IOUtils.skip(inputStream, remaining);
        }

        private synchronized void closeTemporarily() {
            if (inputStream == null) {
                return;
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                // Kept rather than thrown so eviction and reset can call this freely; it surfaces
                // on the next revival or on close.
                closeException = e;
            } finally {
                // Cleared in finally so the stream counts as closed even when close threw.
                inputStream = null;
            }
        }
    }
}
