/*
 * Reports a network failure as a RequestException; the constructor that takes only a cause reuses
 * the IOException's message.
 */
package com.velmeria.util.http;

import java.io.IOException;

public class NetException extends RequestException {
  private static final long serialVersionUID = 6468126977950990685L;
  public NetException(String msg){
    super(msg);
  }
  public NetException(String msg, IOException cause){
    super(msg, cause);
  }
  public NetException(IOException cause){
    super(cause.getMessage(), cause);
  }
}
