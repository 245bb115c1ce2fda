/*
 * Callback contract for walking an XML document by element path. For each element, the current
 * listener picks a handler with listenTo, and that handler receives start, content and end. The
 * picking listener is then told through listenedTo which handler it used, so it can collect that
 * handler's result. Every method may throw a checked Exception.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.Map;

public interface ElementListener {

   /**
    * Asks this listener which listener should observe the events in the specified path.
    * @param path the path of the element in the document
    * @return the listener that receives the events of the specified path
    */
   ElementListener listenTo(Path<String> path) throws Exception;
   
   /**
    * Indicates that the element at <code>path</code> in the document was handled by
    * <code>handler</code>, the listener returned for the path by {@link #listenTo(Path)}.
    * 
    * @param path The path of the element in the document.
    * @param handler The listener that was used during parsing of this path. 
    */
   void listenedTo(Path<String> path, ElementListener handler) throws Exception;
   
   /** Declares that a new element at the specified path is being started. */
   void start(Path<String> path, Map<String, Attribute> attributes) throws Exception;

   /** Declares character content of the element at the specified path. */
   void content(Path<String> path, char[] chars, int start, int end) throws Exception;

   /** Declares that an element closes at specified path. */
   void end(Path<String> path) throws Exception;
}
