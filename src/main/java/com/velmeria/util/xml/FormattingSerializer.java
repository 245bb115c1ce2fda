/*
 * Writes element events back out as XML through an XmlPrintWriter into a StringBuilder, which may
 * be shared. It records the buffer span of the first element it starts, so toString returns only
 * that element's markup.
 */
package com.velmeria.util.xml;

import com.velmeria.util.string.Path;

import java.util.Map;

public class FormattingSerializer implements ElementListener {

   private final StringBuilder sb;
   private final XmlPrintWriter printer;
   private Path<String> root;
   private int start = -1, end = -1;
   
   public FormattingSerializer() {
      this(new StringBuilder());
   }
   
   public FormattingSerializer(StringBuilder sb) {
      this.sb = sb;
      this.printer = new XmlPrintWriter(sb);
   }

   public ElementListener listenTo(Path<String> path) {
      return this;
   }
   
   public void listenedTo(Path<String> path, ElementListener handler) {
   }

   public void start(Path<String> path, Map<String, Attribute> attributes) {
       // The first start fixes the root path and the offset where its markup begins. Text already
       // in the builder before that point is excluded from toString.
       if (root == null) {
           root = path;
           start = sb.length();
       }
       printer.appendStartTag(path.element(), attributes.values());
   }

   public void content(Path<String> path, char[] chars, int start, int end) {
       printer.appendCData(chars, start, end);
   }
   
   public void end(Path<String> path) {
       printer.appendEndTag(path.element());
       // Only closing the root path fixes the end offset. Until then toString returns everything
       // from start; before any start it returns "".
       if (root != null && root.equals(path)) {
          end = sb.length();
       }
   }
   
   public String toString() {
      if (start == -1) {
         return "";
      }
      else if (end == -1) {
         return sb.substring(start);
      }
      else {
         return sb.substring(start, end);
      }
   }
}
