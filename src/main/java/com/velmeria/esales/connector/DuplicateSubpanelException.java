/*
 * IOException subtype carrying a message, thrown when a dynamic page already holds a subpanel of
 * that name.
 */
package com.velmeria.esales.connector;

import java.io.IOException;

/**
 * Duplicate subpanel
 */
public class DuplicateSubpanelException extends IOException {

   public DuplicateSubpanelException(String message) {
      super(message);
   }
}
