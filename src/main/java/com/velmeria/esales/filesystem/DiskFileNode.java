/*
 * Implements the FileNode operations against the local disk by wrapping one java.io.File.
 * Navigation and listing methods return new DiskFileNode instances rather than changing this one.
 * Locked reads and writes go through the private lock helper. It opens a FileChannel with the
 * requested options and tries for a whole-file lock, retrying with sleeps spread over the
 * remaining timeout. The returned streams wrap the locked channel, so closing the stream closes
 * the channel and frees the lock. Synced writes and truncation use the same helper with fixed
 * retry values and close the channel themselves, while lock() keeps its channel open on success so
 * the lock outlasts the call.
 */
package com.velmeria.esales.filesystem;

import com.velmeria.util.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DiskFileNode extends FileNode {

    /**
     * Accepts only names that are directories, testing each with a fresh File so every check
     * queries the disk.
     */
    private static final FilenameFilter DIRECTORY_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isDirectory();
        }
    };

    /**
     * Accepts only names that are regular files; names that are directories or missing are
     * excluded.
     */
    private static final FilenameFilter FILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return new File(dir, name).isFile();
        }
    };

    /**
     * Every operation acts on this path; nothing reassigns it, so a node always denotes the same
     * location.
     */
    private final File file;

    public DiskFileNode(File file) {
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public OutputStream outputStream(boolean append) throws FileNotFoundException {
        // Missing parent directories are created first; the mkdirs result is ignored, so a failure
        // there only shows up when FileOutputStream cannot open the file.
        file.getParentFile().mkdirs();
        return new FileOutputStream(file, append);
    }

    @Override
    public OutputStream lockedOutputStream(boolean append, int attempts, long totalTimeout, TimeUnit unit)
            throws CouldNotLockFileException {
        file.getParentFile().mkdirs();
        // CREATE makes the file if absent; without APPEND, writing starts at offset zero and any
        // existing bytes beyond what is written stay, since TRUNCATE_EXISTING is not set.
        Set<OpenOption> options = append
                ? optionsSet(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                : optionsSet(StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        // Only the lock's channel is exposed; the lock is freed when the caller closes the stream,
        // which closes that channel.
        return Channels.newOutputStream(lock(options, attempts, totalTimeout, unit).channel());
    }

    @Override
    public InputStream inputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public InputStream lockedInputStream(int attempts, long totalTimeout, TimeUnit unit)
            throws CouldNotLockFileException {
        // READ without WRITE makes lock() request a shared lock rather than an exclusive one.
        return Channels.newInputStream(
                lock(optionsSet(StandardOpenOption.READ), attempts, totalTimeout, unit).channel());
    }

    @Override
    public void writeToFileSynced(String data, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        FileChannel channel = null;
        // SYNC makes each write reach the storage device before the call returns.
        Set<OpenOption> options = optionsSet(StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        if (append) {
            options.add(StandardOpenOption.APPEND);
        } else {
            // CREATE makes the file if absent, and an existing file is emptied once it is locked;
            // in append mode CREATE is absent, so the file must already exist.
            options.add(StandardOpenOption.CREATE);
        }
        // The lock is released before its channel is closed.
        try {
            // Ten attempts spread over two seconds; try-with-resources releases the lock when the
            // block ends, and the outer finally then closes the channel even if writing threw.
            try (FileLock fileLock = lock(options, 10, 2, TimeUnit.SECONDS)) {
                channel = fileLock.channel();
                if (!append) {
                    channel.truncate(0);
                }
                ByteBuffer buffer = ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8));
                // One write call may not drain the buffer, so it loops until every UTF-8 byte is
                // written.
                do {
                    channel.write(buffer);
                } while (buffer.hasRemaining());
            }
        } finally {
            if (channel != null) {
                channel.close();
            }
        }
    }
    
    @Override
    public void truncate(long newSize) throws IOException {
        file.getParentFile().mkdirs();
        FileChannel channel = null;
        // No CREATE option, so a missing file makes every open fail and lock() throws
        // CouldNotLockFileException after ten attempts.
        Set<OpenOption> options = optionsSet(StandardOpenOption.WRITE, StandardOpenOption.SYNC);
        try {
            try (FileLock fileLock = lock(options, 10, 2, TimeUnit.SECONDS)) {
                channel = fileLock.channel();
                // FileChannel.truncate only shrinks: a newSize at or above the current size leaves
                // the file unchanged.
                channel.truncate(newSize);
            }
        } finally {
            if (channel != null) {
                channel.close();
            }
        }
    }

    /**
     * Returns a mutable HashSet so callers such as writeToFileSynced can add options afterwards.
     */
    private static Set<OpenOption> optionsSet(OpenOption... options) {
        Set<OpenOption> result = new HashSet<>();
        Collections.addAll(result, options);
        return result;
    }

    private FileLock lock(Set<? extends OpenOption> options, int attempts, long totalTimeout, TimeUnit unit)
            throws CouldNotLockFileException {
        // Zero or negative attempts raise IllegalArgumentException, not CouldNotLockFileException.
        if (attempts <= 0) {
            throw new IllegalArgumentException("Expected attempts >= 1.");
        }
        // The deadline is fixed once so each sleep is computed from the time actually left.
        long end = System.nanoTime() + unit.toNanos(totalTimeout);
        IOException exception = null;

        while (attempts >= 1) {
            FileChannel fileChannel = null;
            try {
                // An open failure (missing file, CREATE_NEW on an existing file, denied access) is
                // remembered as the cause and retried, not thrown.
                fileChannel = FileChannel.open(file.toPath(), options);
            } catch (IOException e) {
                exception = e;
            }

            FileLock fileLock = null;
            if (fileChannel != null) {
                try {
                    // Locks the whole file range, shared when WRITE is absent and exclusive
                    // otherwise; tryLock returns null at once if another program holds a
                    // conflicting lock, while an IOException here closes the channel and is thrown
                    // wrapped without further attempts.
                    fileLock = fileChannel.tryLock(0, Long.MAX_VALUE, !options.contains(StandardOpenOption.WRITE));
                } catch (OverlappingFileLockException e) {
                    // Another channel in this process holds the lock, which counts as a lock held
                    // elsewhere: the channel is closed below and the lock tried again.
                } catch (IOException e) {
                    IOUtils.closeQuietly(fileChannel);
                    throw new CouldNotLockFileException(e);
                }
            }

            if (fileLock != null) {
                return fileLock;
            }

            // Reached when open failed or the lock was taken; any open channel is closed before
            // sleeping so no handle is kept between attempts.
            IOUtils.closeQuietly(fileChannel);
            try {
                // Sleeps the remaining time divided by the remaining attempts, then decrements: 10
                // attempts over 2 s sleep about 200 ms after each failure, including the tenth,
                // before the exception; a passed deadline gives a non-positive value, which
                // TimeUnit.sleep treats as no sleep.
                TimeUnit.NANOSECONDS.sleep((end - System.nanoTime()) / attempts--);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and retrying stops; control falls through to the
                // exception below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The cause is the most recent open failure, or null if every open succeeded but the lock
        // was always held elsewhere.
        throw new CouldNotLockFileException("Failed to lock " + file.toString(), exception);
    }

    @Override
    public FileNode getChild(String... path) {
        // Parts are split on '/' and empty pieces dropped before joining, so getChild("a/", "/b")
        // and getChild("a", "b") both resolve to a/b under this file.
        String pathStr = join("/", expandSlashes(path));
        return new DiskFileNode(new File(file, pathStr));
    }

    @Override
    public FileNode getParent() {
        return new DiskFileNode(file.getParentFile());
    }

    @Override
    public void delete() throws IOException {
        Files.delete(file.toPath());
    }

    @Override
    public void rename(String name) throws IOException {
        // The new name is resolved in the same directory; ATOMIC_MOVE makes the move fail rather
        // than fall back to copy-and-delete when it cannot be done atomically.
        Files.move(file.toPath(), Paths.get(file.getParent(), name), StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean createNewFile() throws IOException {
        return file.createNewFile();
    }

    @Override
    public boolean mkdirs() {
        return file.mkdirs();
    }

    @Override
    public String[] list() {
        // File.list gives null when the path is not a readable directory; an empty array is
        // returned instead.
        String[] list = file.list();
        if (list == null) {
            return new String[0];
        } else {
            return list;
        }
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long fileSize() {
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public FileNode getSibling(String name) {
        // Resolved against the parent path, so the sibling lives in this node's directory.
        return new DiskFileNode(new File(file.getParent(), name));
    }

    @Override
    public String[] listDirectories() {
        return listWithFilter(DIRECTORY_FILTER);
    }

    @Override
    public String[] listFiles() {
        return listWithFilter(FILE_FILTER);
    }

    private String[] listWithFilter(FilenameFilter filter) {
        String[] list = file.list(filter);
        if (list == null) {
            return new String[0];
        } else {
            return list;
        }
    }

    @Override
    public FileNode[] listNodes() {
        File[] fileArr = file.listFiles();
        if (fileArr == null) {
            return new DiskFileNode[0];
        } else {
            // Each entry is wrapped in its own node, in the unspecified order File.listFiles
            // yields.
            FileNode[] nodeArr = new DiskFileNode[fileArr.length];
            for (int i = 0; i < fileArr.length; i++) {
                nodeArr[i] = new DiskFileNode(fileArr[i]);
            }
            return nodeArr;
        }
    }

    @Override
    public String getPath() {
        return file.getPath();
    }

    @Override
    public long getUsableSpace() {
        return file.getUsableSpace();
    }

    @Override
    public void deleteTree() throws IOException {
        // Checked first so a missing root raises NoSuchFileException instead of starting a walk.
        if (!file.exists()) {
            throw new NoSuchFileException(file.getAbsolutePath());
        }
        // Files are deleted as they are visited and each directory only after its contents, so
        // directories are empty when deleted.
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
                // An entry whose attributes could not be read is still deleted; if that delete
                // fails, its exception aborts the walk.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                // A failure while listing a directory aborts the walk instead of trying to delete
                // a possibly non-empty directory.
                if (exception != null) {
                    throw exception;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @Override
    public boolean lock() throws IOException {
        // The absolute form is used so a bare relative filename still has a parent directory.
        File directory = file.getAbsoluteFile().getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException(String.format("'%s' is not a directory.", directory));
        }
        FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);

        // On success the channel stays open so that the lock is kept.
        try {
            // tryLock returns null without blocking when another program holds the lock; the
            // channel is then closed and false returned.
            if (fileChannel.tryLock() != null) {
                return true;
            }
        } catch (OverlappingFileLockException e) {
            // Another channel in this process holds the lock, which counts as another holder.
        } catch (IOException e1) {
            // A close failure is attached as suppressed so the original lock error stays the
            // thrown one.
            try {
                fileChannel.close();
            } catch (Exception e2) {
                e1.addSuppressed(e2);
            }
            throw e1;
        }

        fileChannel.close();
        return false;
    }

    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    @Override
    public void copyTo(FileNode target) throws IOException {
        FileNode parent = target.getParent();
        // Same pattern as lock(): a false mkdirs is only an error if the parent is not a directory
        // afterwards.
        if (!parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create directory " + parent);
        }
        // Without REPLACE_EXISTING, Files.copy fails if the target exists; a target class that
        // does not override getFile throws UnsupportedOperationException here.
        Files.copy(this.file.toPath(), target.getFile().toPath());
    }
}
