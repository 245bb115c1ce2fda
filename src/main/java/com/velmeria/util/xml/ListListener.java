/*
 * Collects the text of each element at one fixed path into a list. Matching elements go to a
 * single reused ContentListener, and that listener's text is added once the element has been
 * handled. Every other path keeps this listener, so nested paths are checked too.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.ArrayList;
import java.util.List;

public class ListListener extends AbstractBranchListener {

   private final List<String> list;
   private final Path<String> path;
   private final ContentListener itemListener = new ContentListener();   
   
   public ListListener(Path<String> path) {
       this(path, new ArrayList<String>());
   }
   
   public ListListener(Path<String> path, List<String> list) {
       this.path = path;
       this.list = list;
   }
   
   public ElementListener listenTo(Path<String> path) throws Exception {
      if (path.equals(this.path)) {
         return itemListener;
      }
      else {
         return this;
      }
   }
   
   public void listenedTo(Path<String> path, ElementListener handler) {
      // Identity check: paths this listener handled itself add nothing to the list.
      if (handler == itemListener) {
         list.add(itemListener.toString());
      }
   }
   
   public List<String> list() {
       return list;
   }
}
