/*
 * Represents a slash-separated path as an immutable string, where "/" alone is the root and a path
 * with no slash is relative. Equality, hashing and ordering all use the raw string, so "/a/" and
 * "/a" differ. Navigation slices the string at its last separator. length, ancestor and ancestors
 * repeat parent calls, and endpath and descendant split and rejoin a path at a given depth.
 */
package com.velmeria.panel;

import java.util.ArrayList;
import java.util.List;

public class Path implements Comparable<Path> {

    public static final String SEPARATOR = "/";
    private static final Path ROOT = new Path(SEPARATOR);

    public static Path root() {
        return ROOT;
    }

    public static Path parse(String path) {
        return new Path(path);
    }

    protected final String path;

    protected Path(String path) {
        this.path = path;
    }

    @Override public String toString() {
        return path;
    }

    @Override public int hashCode() {
        return path.hashCode();
    }

    @Override public boolean equals(Object o) {
        return o instanceof Path && compareTo((Path)o) == 0;
    }

    @Override public int compareTo(Path that) {
        return this.path.compareTo(that.path);
    }

    public Path child(final String name) {
        if (name.contains(SEPARATOR)) throw new IllegalArgumentException("child name must not contain " + SEPARATOR);
        if (isRoot())
            return new Path(this.path + name);
        else
            return new Path(this.path + SEPARATOR + name);
    }

    public Path parent() {
        if (isRoot()) {
            throw new IllegalStateException("root has no parent");
        }
        final int ix = path.lastIndexOf(SEPARATOR);
        if (ix == -1) throw new IllegalStateException("relative path has no parent");
        final String parentPath = path.substring(0, ix);
        // In "/a" the slash is at index 0, so the parent string is empty and maps to the root.
        if (parentPath.isEmpty())
            return root();
        else
            return new Path(parentPath);
    }

    public List<Path> ancestors() {
        if (isRoot()) {
            throw new IllegalStateException("root has no parent");
        }
        final List<Path> ancestors = new ArrayList<Path>();
        Path path = parent();
        // The topmost ancestor has no parent, so the loop stops before it and it is appended last,
        // nearest ancestor first: "/a/b/c" yields "/a/b", "/a", "/", and "a/b/c" yields "a/b", "a".
        while (path.hasParent()) {
            ancestors.add(path);
            path = path.parent();
        }
        ancestors.add(path);
        return ancestors;
    }

    public String simpleName() {
        if (isRoot()) return path;
        final int ix = path.lastIndexOf(SEPARATOR);
        if (ix == -1) return path;
        return path.substring(ix+1);
    }

    public boolean isRoot() {
        return path.equals(SEPARATOR);
    }

    public boolean hasParent() {
        return !isRoot() && path.lastIndexOf(SEPARATOR) != -1;
    }

    /** this path length, counts the root as length 1, */
    public int length() {
        // Counts one per level walked upward: "/" is 1, "/a" is 2, "/a/b" is 3, a relative "a" is
        // 1 and "a/b" is 2.
        int count = 1;
        Path path = this;
        while (path.hasParent()) {
            count++;
            path = path.parent();
        }
        return count;
    }

    /**
     * return an ancestor with {@link #length()} equal to the given length; if {@code length >= this.length()}
     * then {@code this} path is returned.
     */
    public Path ancestor(int length) {
        Path path = this;
        while (path.length() > length && path.hasParent()) {
            path = path.parent();
        }
        return path;
    }

    /**
     * return the part of this path below its ancestor of length {@code start}, as a relative path.
     *
     * @return {@code this} if {@code start == 0}, else the relative end path.
     * @throws IndexOutOfBoundsException if {@code start > length()}.
     */
    public Path endpath(int start) {
        if (start == 0) {
            return this;
        }
        if (start > length()) {
            throw new IndexOutOfBoundsException();
        }
        Path ancestor = ancestor(start);
        // Example: "/a/b/c".endpath(2) takes ancestor "/a", leaves "/b/c", strips the leading
        // slash and returns the relative path "b/c".
        String end = this.path.substring(ancestor.path.length());
        if (end.startsWith(SEPARATOR))
            end = end.substring(1);
        return parse(end);
    }

    /**
     * inverse to {@link #endpath(int)}.
     */
    public Path descendant(Path endpath) {
        if (endpath.isRoot()) {
            return this;
        }
        // An absolute end path loses its leading slash first, so "/x" under "/a" gives "/a/x"; a
        // relative "b/c" under "/a" gives "/a/b/c", undoing the endpath example.
        if (endpath.ancestor(1).isRoot()) {
            endpath = endpath.endpath(1);
        }
        if (isRoot())
            return new Path(path + endpath);
        else
            return new Path(path + SEPARATOR + endpath);
    }

    public boolean hasAncestor(Path ancestor) {
        // Compares the ancestor at the same depth, so a path counts as its own ancestor:
        // "/a".hasAncestor("/a") is true.
        return ancestor.length() <= length() && ancestor(ancestor.length()).equals(ancestor);
    }
}
