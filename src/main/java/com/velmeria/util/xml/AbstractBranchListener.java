/*
 * Supplies no-op start, content and end handlers, so subclasses that only route paths need
 * implement just listenTo and listenedTo.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.Map;

/**
 * Declares empty implementations of all handler methods, except listen/listened.
 *
 */
public abstract class AbstractBranchListener implements ElementListener {
   public void start(Path<String> path, Map<String, Attribute> attributes) { }

   public void content(Path<String> path, char[] chars, int start, int end) { }

   public void end(Path<String> path) { }
}
