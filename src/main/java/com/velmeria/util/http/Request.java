/*
 * Holds the settings of one HTTP request: method, path, query arguments, optional body, extra
 * headers, connect and read timeouts, and the avoidTimeWait and chunked flags. Instances come only
 * from the static factories. Each factory fills the settings it does not take with null, false or
 * no extra headers. The package-private final fields are read directly by executors in the
 * package, as SharedFakeRequestExecutor does with body.
 */
package com.velmeria.util.http;

import java.util.Collections;
import java.util.Map;

public class Request {
  
  final Method method;
  final String path;
  final Map<String, String> args;
  final InputSource body;
  final int connectTimeout;
  final int readTimeout;
  final boolean avoidTimeWait;
  final boolean chunked;
  final Map<String,String> customHeaders;
  
  /**
   * A null path becomes the empty string and null maps become empty maps, so readers of path, args
   * and customHeaders need no null checks; body stays nullable. The maps are stored as given, not
   * copied.
   */
  private Request(Method method, String path, Map<String, String> args, InputSource body,
                 Map<String,String> customHeaders, int connectTimeout, int readTimeout, boolean avoidTimeWait, boolean chunked) {
    this.method = method;
    this.path = path == null ? "" : path;
    this.args = args == null ? Collections.<String, String>emptyMap() : args;
    this.body = body;
    this.customHeaders = customHeaders==null ? Collections.<String, String>emptyMap() : customHeaders;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.avoidTimeWait = avoidTimeWait;
    this.chunked = chunked;
  }
  
  public static Request request(Method method, String path, int connectTimeout, int readTimeout) {
    return new Request(method, path, null, null, null, connectTimeout, readTimeout, false, false);
  }
  
  public static Request requestWithArguments(Method method, String path, Map<String, String> args,
                                             int connectTimeout, int readTimeout) {
    return new Request(method, path, args, null, null, connectTimeout, readTimeout, false, false);
  }
  
  public static Request requestWithBody(Method method, String path, Map<String, String> args,
                                        InputSource body, int connectTimeout, int readTimeout) {
    return new Request(method, path, args, body, null, connectTimeout, readTimeout, false, false);
  }
  
  public static Request requestWithAllSettings(Method method, String path, Map<String, String> args,
                                               InputSource body,
                                               int connectTimeout, int readTimeout,
                                               boolean avoidTimeWait, boolean chunked) {
    return new Request(method, path, args, body, null, connectTimeout, readTimeout, avoidTimeWait, chunked);
  }

  /**
   * This is the only factory that sets custom headers.
   */
  public static Request requestWithAdditionalHeaders(Method method, String path, Map<String, String> args,
                                                     Map<String,String> additionalHeaders, InputSource body,
                                                     int connectTimeout, int readTimeout,
                                                     boolean avoidTimeWait, boolean chunked) {
    return new Request(method, path, args, body, additionalHeaders, connectTimeout, readTimeout, avoidTimeWait, chunked);
  }
  
  /**
   * Body, headers, timeouts and flags are left out; e.g. path /a with no arguments ends with
   * "path: /a, arguments: {}".
   */
  @Override
  public String toString() {
    return keyValueList("method", method, "path", path, "arguments", args);
  }
  
  /**
   * Takes keys and values in turn; an odd count would index past the end of the array on the last
   * key.
   */
  private static String keyValueList(Object... keysAndValues) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < keysAndValues.length; i+=2) {
      if (i > 0)
        sb.append(", ");
      sb.append(keysAndValues[i]).append(": ").append(keysAndValues[i+1]);
    }
    return sb.toString();
  }
}
