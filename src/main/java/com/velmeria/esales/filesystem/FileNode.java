/*
 * Defines a file-system node handle offering plain, gzip and locked streams, synced writes,
 * navigation, listing, deletion and locking, with subclasses supplying the primitive operations.
 * The base class builds convenience behaviour on those primitives: buffered gzip streams,
 * non-append defaults for outputStream and writeToFileSynced, delete and rename with timed
 * retries, recursive size summing, and path-splitting helpers for getChild implementations.
 */
package com.velmeria.esales.filesystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class FileNode {

    public OutputStream outputStream() throws IOException {
        return outputStream(false);
    }

    public abstract OutputStream outputStream(boolean append) throws FileNotFoundException;

    public OutputStream gzipOutputStream() throws IOException {
        // The compressor uses an 8 KiB buffer with syncFlush on, so flush() on the chain pushes
        // pending compressed data through; the outer 32 KiB buffer batches small writes, and
        // closing the stream writes the gzip trailer.
        return new BufferedOutputStream(new GZIPOutputStream(outputStream(), 8192, true), 32768);
    }

    public abstract OutputStream lockedOutputStream(boolean append, int attempts, long totalTimeout, TimeUnit unit)
            throws CouldNotLockFileException;

    public abstract InputStream inputStream() throws FileNotFoundException;

    public InputStream gzipInputStream() throws IOException {
        // The outer 32 KiB buffer serves small reads over an 8 KiB inflater buffer; the gzip
        // header is read in the constructor, so an empty or non-gzip file fails here, and the
        // file is closed again.
        InputStream in = inputStream();
        try {
            return new BufferedInputStream(new GZIPInputStream(in, 8192), 32768);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    public abstract InputStream lockedInputStream(int attempts, long totalTimeout, TimeUnit unit)
            throws CouldNotLockFileException;

    public void writeToFileSynced(String data) throws IOException {
        writeToFileSynced(data, false);
    }

    public abstract void writeToFileSynced(String data, boolean append) throws IOException;
    
    public abstract void truncate(long newSize) throws IOException;

    public abstract FileNode getChild(String... path);

    public abstract FileNode getParent();

    /**
     * The default throws UnsupportedOperationException; DiskFileNode overrides it and its copyTo
     * relies on the target doing so too.
     */
    public File getFile() {
        throw new UnsupportedOperationException();
    }

    public abstract String[] list();

    public abstract String[] listDirectories();

    public abstract String[] listFiles();

    public abstract FileNode[] listNodes();

    public abstract void delete() throws IOException;

    public void deleteWithRetries(int attempts, long totalTimeout, TimeUnit unit) throws IOException {
        deleteOrRenameWithRetries(false, null, attempts, totalTimeout, unit);
    }

    public abstract void rename(String name) throws IOException;

    public void renameWithRetries(String newName, int attempts, long totalTimeout, TimeUnit unit) throws IOException {
        deleteOrRenameWithRetries(true, newName, attempts, totalTimeout, unit);
    }

    private void deleteOrRenameWithRetries(boolean rename, String newName, int attempts, long totalTimeout,
            TimeUnit unit)
            throws IOException {
        // Attempts must be at least one; otherwise IllegalArgumentException is thrown before any
        // try.
        if (attempts <= 0) {
            throw new IllegalArgumentException("Expected attempts >= 1.");
        }
        long end = System.nanoTime() + unit.toNanos(totalTimeout);
        IOException exception = null;

        while (attempts >= 1) {
            try {
                if (rename) {
                    rename(newName);
                } else {
                    delete();
                }
                // The first success returns at once, leaving later attempts unused.
                return;
            } catch (IOException e) {
                exception = e;
            }
            try {
                // Same schedule as DiskFileNode.lock: remaining time divided by remaining
                // attempts, so 3 attempts over 300 ms sleep about 100 ms after each failure,
                // including the last.
                TimeUnit.NANOSECONDS.sleep((end - System.nanoTime()) / attempts--);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops, rethrowing the last failure
                // below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Never null here, because both the loop end and the interrupt break are reached only
        // after a failed attempt.
        throw exception;
    }

    public abstract boolean exists();

    public abstract boolean createNewFile() throws IOException;

    public abstract boolean mkdirs();

    public abstract boolean isDirectory();

    public abstract long fileSize();

    public abstract String getName();

    public abstract FileNode getSibling(String name);

    public abstract String getPath();

    public abstract long getUsableSpace();

    public abstract void deleteTree() throws IOException;

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * A directory sums its descendants' sizes recursively and adds nothing for itself; any other
     * node returns its own fileSize.
     */
    public long fileSizeInTree() {
        if (isDirectory()) {
            long sum = 0;
            for (FileNode child : listNodes()) {
                sum += child.fileSizeInTree();
            }
            return sum;
        } else {
            return fileSize();
        }
    }

    /**
     * Example: {"a/b", "", "/c/"} becomes {"a", "b", "c"}, as empty parts and pieces from leading,
     * trailing or doubled slashes are dropped.
     */
    protected static String[] expandSlashes(String[] pathParts) {
        ArrayList<String> pathList = new ArrayList<>();
        for (String pathPart : pathParts) {
            for (String split : pathPart.split("/")) {
                if (!split.isEmpty()) {
                    pathList.add(split);
                }
            }
        }
        return pathList.toArray(new String[pathList.size()]);
    }

    /**
     * No strings give an empty string; otherwise the glue goes only between elements, so join("/",
     * "a", "b") is "a/b".
     */
    protected static String join(String glue, String... strings) {
        StringBuilder sb = new StringBuilder();
        if (strings.length > 0) {
            sb.append(strings[0]);
            for (int i = 1; i < strings.length; i++) {
                sb.append(glue).append(strings[i]);
            }
        }
        return sb.toString();
    }

    public abstract boolean lock() throws IOException;

    public abstract String getAbsolutePath();

    public abstract void copyTo(FileNode target) throws IOException;
}
