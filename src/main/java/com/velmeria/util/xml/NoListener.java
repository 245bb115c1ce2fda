/*
 * Shared singleton that ignores every event and returns itself for all nested paths, so a whole
 * subtree is passed over.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

public class NoListener extends AbstractBranchListener {
    private static final NoListener INSTANCE = new NoListener();
	
	public static final NoListener get() {
		return INSTANCE;
	}

	public ElementListener listenTo(Path<String> path) {
		return this;
	}
	
	public void listenedTo(Path<String> path, ElementListener handler) {
	}
}
