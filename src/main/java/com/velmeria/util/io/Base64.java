/*
 * Standard Base64 encoding (RFC 4648, with padding), as HTTP basic authorization needs.
 */
package com.velmeria.util.io;

public final class Base64 {

  private Base64() {
  }

  public static String encodeBytes(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
