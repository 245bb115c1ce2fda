/*
 * Signals a 3xx reply; it holds the status text as its message and the Location target, which is
 * null when the reply had none.
 */
package com.velmeria.util.http;

public class RedirectException extends RequestException {
  
  private static final long serialVersionUID = 3052631974225851571L;
  
  private final String url;
  
  public RedirectException(String msg, String url) {
    super(msg);
    this.url = url;
  }
  
  public String redirectTo() {
    return url;
  }
  
}
