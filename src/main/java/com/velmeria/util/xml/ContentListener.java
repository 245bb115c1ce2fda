/*
 * Captures the text of one element. start saves the element's attributes and clears the buffer,
 * and content appends its text. Child elements are handed to a Serializer writing into the same
 * buffer, so nested markup ends up in toString.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.Map;

public class ContentListener implements ElementListener {
   private final StringBuilder builder = new StringBuilder();
   private Map<String, Attribute> attributes; 

   public ElementListener listenTo(Path<String> path) {
       return new Serializer(builder);
   }
   
   public void listenedTo(Path<String> path, ElementListener handler) {
   }

   public void content(Path<String> path, char[] chars, int start, int end) {
      builder.append(chars, start, end-start);
   }
   
   public String toString() {
       return builder.toString();
   }

   public void start(Path<String> path, Map<String, Attribute> attributes) {
       // Clearing here lets one instance be reused for successive elements. The attributes map is
       // kept by reference, not copied.
       this.attributes = attributes;
       this.builder.setLength(0);
   }
   
   public void end(Path<String> path) {
   }

   public Map<String, Attribute> attributes() {
       return attributes;
   }
}
