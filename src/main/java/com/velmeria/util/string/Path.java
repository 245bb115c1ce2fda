/*
 * An immutable linked path: each node holds its parent, its element and a length computed at
 * construction, and child paths share their parent chain. parse builds a path by splitting at the
 * last slash recursively. Ordering, equality and hashing use the slash-joined text, so paths with
 * the same text compare equal. prefix walks up to an existing ancestor node, while suffix builds
 * new nodes.
 */
package com.velmeria.util.string;

import java.io.IOException;

public class Path<E> implements Comparable<Path<?>> {

	private final Path<E> parent;
	private final E elem;
	private final int length;

	public static Path<String> parse(String text) {
		if (text == null || text.isEmpty()) {
			throw new IllegalArgumentException("Illegal path: " + text);
		}
		// Splits from the right: a/b/c becomes Path(parse("a/b"), "c").
		int ix = text.lastIndexOf('/');
		if (ix == -1) {
			return new Path<String>(text);
		}
		// A trailing slash is rejected; a leading slash or a doubled slash also fails, when the
		// recursion reaches an empty or slash-ending part.
		if (ix == text.length() - 1) {
			throw new IllegalArgumentException("Illegal path: " + text);
		}
		return new Path<String>(parse(text.substring(0, ix)), text.substring(ix + 1));
	}

	public Path(Path<E> parent, E elem) {
		this.parent = parent;
		this.elem = elem;
		// length counts elements: a root has 1 and each child adds 1.
		this.length = parent != null ? parent.length() + 1 : 1;
	}

	public Path(E elem) {
		this(null, elem);
	}

	public int length() {
		return length;
	}

	public Path<E> prefix(int length) {
		// Returns an existing ancestor node: prefix(2) of a/b/c is its a/b parent, and a request
		// at or above the length returns this path.
		if (this.length <= length) {
			return this;
		}
		else {
			return parent.prefix(length);
		}
	}

	public Path<E> suffix(int length) {
		// Builds fresh nodes from the last elements: suffix(2) of a/b/c gives b/c.
		if (length <= 1) {
			return new Path<E>(elem);
		}
		else {
			return new Path<E>(parent.suffix(length - 1), elem);
		}
	}

	public E element() {
		return elem;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public Path<E> parent() {
		return parent;
	}

	@Override public String toString() {
		try {
			return writeTo(new StringBuilder()).toString();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public StringBuilder writeTo(StringBuilder sb) throws IOException {
		if (parent != null) {
			parent.writeTo(sb);
			sb.append("/");
		}
		return sb.append(elem);
	}

	public Appendable writeTo(Appendable out) throws IOException {
		if (parent != null) {
			parent.writeTo(out);
			out.append("/");
		}
		// Unlike the StringBuilder overload, this calls toString on the element directly.
		return out.append(elem.toString());
	}

	public int compareTo(Path<?> o) {
		// The order is lexicographic on the joined text, with '/' compared like any other char.
		return toString().compareTo(o.toString());
	}

	@Override public int hashCode() {
		// Hashes the joined text that equals compares, so equal paths hash alike whatever their
		// elements.
		return toString().hashCode();
	}

	@Override public boolean equals(Object o) {
		return o instanceof Path && compareTo((Path<?>) o) == 0;
	}

	public boolean endsWith(Path<E> suffix) {
		// Matches elements from the last one backward, using equals.
		if (suffix.length() > this.length()) {
			return false;
		}
		else if (suffix.length() == 1) {
			return suffix.element().equals(element());
		}
		else {
			return suffix.element().equals(element()) && parent().endsWith(suffix.parent());
		}
	}

	public boolean startsWith(Path<E> prefix) {
		if (prefix.length() > this.length()) {
			return false;
		}
		else {
			// Takes this path's prefix of the same length and compares it by text through equals.
			return prefix(prefix.length()).equals(prefix);
		}
	}
}
