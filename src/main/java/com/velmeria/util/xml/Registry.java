/*
 * Routes elements to listeners registered for exact paths, which are parsed from strings and
 * matched by equality. A path with no registration returns this registry, so deeper paths are
 * still checked.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.HashMap;
import java.util.Map;

public class Registry extends AbstractBranchListener {

    private final Map<Path<String>, ElementListener> listeners;

    public Registry() {
        listeners = new HashMap<Path<String>, ElementListener>();
    }

    public void register(String path, ElementListener listener) {
        listeners.put(Path.<String> parse(path), listener);
    }

    public ElementListener listenTo(Path<String> path) {
        ElementListener h = listeners.get(path);
        return h != null ? h : this;
    }

    public void listenedTo(Path<String> path, ElementListener handler) {
    }

    public String toString() {
        return listeners.toString();
    }
}
