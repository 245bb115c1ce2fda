/*
 * Test double for Client that records the path, arguments and kind of the most recent call and
 * leaves the reply to subclasses. Every GET-style call goes through getBytes, which records the
 * call and then asks getResponse for the body. Every POST-style call records the call and then
 * passes the body to post as a UTF-8 Reader. Timeout and user settings are ignored. Tests read the
 * recorded values through the getters, or take and reset them with the clear methods, and each new
 * call overwrites them.
 */
package com.velmeria.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class MockClient extends Client {

  /**
   * Nested and separate from the package-level Method enum; inside this class, Method means this
   * two-value type.
   */
  public enum Method {GET, POST}

  /**
   * Set by MockClientFactory.create from its useSsl argument.
   */
  private boolean ssl = false; //false for http, true for https.
  /**
   * Holds the caller's CharSequence itself, so a mutable sequence that changes later shows the
   * change here.
   */
  private CharSequence latestPath = null;
  private final Map<CharSequence, CharSequence> latestArguments = new HashMap<>();
  private Method latestMethod = null;

  public CharSequence getLatestPath() {
    return latestPath;
  }
  /**
   * Returns a String copy of the path and resets it to null; returns null when nothing was
   * recorded.
   */
  public CharSequence clearLatestPath() {
    final String path = latestPath == null ? null : latestPath.toString();
    latestPath = null;
    return path;
  }

  public Map<CharSequence,CharSequence> getLatestArguments() {
    // Returns the live map, which the next recorded call clears and refills.
    return latestArguments;
  }
  /**
   * Copies the entries with keys and values converted to Strings, so the copy can be looked up by
   * String content, then empties the recorded map.
   */
  public Map<CharSequence,CharSequence> clearLatestArguments() {
    final Map<CharSequence,CharSequence> arguments = new HashMap<>();
    for(CharSequence key : latestArguments.keySet()) {
      arguments.put(key.toString(), latestArguments.get(key).toString());
    }
    latestArguments.clear();
    return arguments;
  }

  public Method getLatestMethod() {
    return latestMethod;
  }

  public void setSsl(boolean ssl){
    this.ssl = ssl;
  }
  
  public boolean isSsl() {
    return ssl;
  }

  @Override
  public void setConnectionTimeout(int timeout) {}
  @Override
  public void setGetTimeout(int timeout) {}
  @Override
  public void setLongGetTimeout(int timeout) {}
  @Override
  public void setVeryLongGetTimeout(int timeout) {}
  @Override
  public void setPostTimeout(int timeout) {}
  @Override
  public void setPutTimeout(int timeout) {}

  @Override
  public void setUser(String user, String password) {}


  @Override
  public final Reader getChars(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException {
    // Decodes the bytes from getBytes as UTF-8; the method is final, so a subclass cannot skip
    // recording.
    return new InputStreamReader(getBytes(path, args), StandardCharsets.UTF_8);
  }

  @Override
  public final InputStream getBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) {
    latestPath = path;
    // Cleared before copying so that arguments from an earlier call never linger; null args leave
    // the map empty.
    latestArguments.clear();
    if (args != null)
      latestArguments.putAll(args);
    latestMethod = Method.GET;

    return getResponse(path, args);
  }

  @Override
  public final InputStream getLongBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException {
    // Long and very long gets share the plain get path and are recorded as GET.
    return getBytes(path, args);
  }

  @Override
  public final InputStream getVeryLongBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException {
    return getBytes(path, args);
  }

  /**
   * Supplies the body for each get and receives the same path and args that were recorded.
   */
  protected abstract InputStream getResponse(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args);

  @Override
  public void postChars(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, Reader body) throws IOException {
    latestPath = path;
    latestArguments.clear();
    
    if (args != null)
      latestArguments.putAll(args);
    latestMethod = Method.POST;

    post(path, args, body);
  }

  @Override
  public void put(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args) throws IOException {
    latestPath = path;
    latestArguments.clear();

    if (args != null)
      latestArguments.putAll(args);
    latestMethod = Method.POST;

    // Forwards to post with no body.
    post(path, args, null);
  }
  
  @Override
  public void postBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, InputStream body) throws IOException {
    latestPath = path;
    latestArguments.clear();

    if (args != null)
      latestArguments.putAll(args);
    latestMethod = Method.POST;

    // A null stream becomes a null Reader; otherwise its bytes are decoded as UTF-8.
    post(path, args, body == null ? null : new InputStreamReader(body, StandardCharsets.UTF_8));
  }
  
  @Override
  public InputStream postAndGetBytes(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, InputStream body) throws IOException {
    latestPath = path;
    latestArguments.clear();

    if (args != null)
      latestArguments.putAll(args);
    latestMethod = Method.POST;
    
    post(path, args, body == null ? null : new InputStreamReader(body, StandardCharsets.UTF_8));
    // Calls post first and then getResponse, so a subclass sees the upload before it produces the
    // reply.
    return getResponse(path, args);
  }

  @Override
  public void postBytes(CharSequence path, Map<? extends CharSequence,? extends CharSequence> args, InputStream body, boolean chunked) throws IOException {
    latestPath = path;
    latestArguments.clear();

    if (args != null)
      latestArguments.putAll(args);
    latestMethod = Method.POST;

    post(path, args, body == null ? null : new InputStreamReader(body, StandardCharsets.UTF_8));
  }

  /**
   * Receives the recorded path and args plus the body as a Reader, which may be null.
   */
  protected abstract void post(CharSequence path, Map<? extends CharSequence, ? extends CharSequence> args, Reader body);

}
