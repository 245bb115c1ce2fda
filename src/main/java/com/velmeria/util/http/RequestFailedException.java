/*
 * Base for failed requests; it holds the response body and, when built from a status, the code and
 * reason, and it can pull an error text out of an XML body.
 */
package com.velmeria.util.http;

import com.velmeria.util.xml.XmlScanner;
import com.velmeria.util.xml.XmlTree;

public abstract class RequestFailedException extends RequestException {

  private static final long serialVersionUID = 1683214400794504040L;
  private final String body;
  private final int statCode;
  private final String statMessage;

  /**
   * Used when there is no parsed status: statusCode then returns 0 and statusMessage returns null.
   */
  RequestFailedException(String msg, String body) {
    super(msg);
    this.body = body;
    this.statCode = 0;
    this.statMessage = null;
  }

  RequestFailedException(int statCode, String statMessage, String body) {
    // The message joins code and reason, e.g. "404 Not Found".
    super(statCode + " " + statMessage);
    this.body = body;
    this.statCode = statCode;
    this.statMessage = statMessage;
  }

  public int statusCode() {
    return statCode;
  }

  public String statusMessage() {
    return statMessage;
  }

  public final String responseBody() {
    return body;
  }

  @Override
  public String toString() {
    // The body is parsed as XML and the text of its first "message" child is appended. Any
    // exception, including an unparsable body, falls back to appending the raw body.
    if (body != null) {
      try {
        XmlScanner scanner = new XmlScanner(body);
        XmlTree tree = XmlTree.parse(scanner);
        String errmsg = tree.firstChild("message").characters();
        return getMessage() + "\n" + errmsg;
      } catch (Exception e2) {
        return getMessage() + "\n" + body;
      }
    }
    else
      return super.toString();
  }

  public String bodyMessage() {
    if (body != null) {
      try {
        XmlScanner scanner = new XmlScanner(body);
        XmlTree tree = XmlTree.parse(scanner);
        return tree.firstChild("message").characters();
      } catch (Exception e2) {
        return "Unknown error";
      }
    }
    else
      return "Unknown error";
  }
}
