/*
 * Sends requests to an e-sales cluster through the cluster's load balancer and exposes its
 * services: sessions, data imports and exports, markets, reporters, notifications, server logs and
 * status. Each import overload funnels into one private helper that POSTs the XML body to the
 * cluster import path. Each export returns the body stream of a GET, or copies it to a file via
 * save. Sessions and reporters are built on a protocol object that the constructor always creates
 * as an on-prem protocol over the same cluster. Per-call timeouts come from the cluster's
 * timeouts, with different limits for import, export and query calls.
 */
package com.velmeria.esales.connector;

import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.esales.filesystem.DiskFileNode;
import com.velmeria.esales.market.MarketConstants;
import com.velmeria.util.http.InputSource;
import com.velmeria.util.http.Method;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestException;
import com.velmeria.util.http.Response;
import com.velmeria.util.xml.XmlListCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A connector provides services over http against a cluster: sessions, imports, exports, reporting and status.
 */
public abstract class Connector {
  /**
   * Shared by every request below, which reads its timeouts and load balancer.
   */
  final AbstractCluster cluster;
  final Protocol protocol;

  /**
   * Extracts the session key from request arguments and never returns null. A null map or a
   * missing "session_key" entry gives "". For example, {"session_key": "abc"} gives "abc".
   */
  static String sessionKey(Map<? extends CharSequence, ? extends CharSequence> arguments) {
    CharSequence sessionKey = arguments == null ? "" : arguments.get("session_key");
    if (sessionKey == null) return "";
    return sessionKey.toString();
  }

  /**
   * The protocol is fixed at construction, so every session and reporter from this connector
   * shares one protocol instance.
   */
  Connector(AbstractCluster cluster) {
    this.cluster = cluster;
    this.protocol = new OnPremClusterProtocol(cluster);
  }

  /**
   * Session and reporter creation go through this method rather than reading the field directly.
   */
  Protocol protocol() { return protocol; }

  /**
   * Delegates with a null customer key and market, so it rejects an empty key in the same way.
   */
  @Deprecated // use session(String, String, String)
  public final Session session(String sessionKey) {
    return session(sessionKey, null, null);
  }

  /**
   * Returns a session for the given session key.
   * Throws IllegalArgumentException if sessionKey is empty or missing
   */
  public Session session(String sessionKey, String customerKey, String market) {
    // The exception message is the rejected key itself, so it is either null or empty.
    if (sessionKey == null || sessionKey.isEmpty()) throw new IllegalArgumentException(sessionKey);
    return new Session(sessionKey, customerKey, market, protocol());
  }


  // Utility function, because we use the same logic for all import types
  protected final void importHelper(String type, File importXmlFile, String name, Long timestampForTesting) throws IOException {
    // Checked before wrapping, so a null file fails here with a clear message instead of failing
    // inside DiskFileNode.
    if (importXmlFile == null) throw new IllegalArgumentException("Import XML cannot be null");
    importHelper(type, new InputSource.FileSource(new DiskFileNode(importXmlFile)), name, timestampForTesting);
  }

  void importHelper(String type, InputStream importXmlStream, String name, Long timestampForTesting) throws IOException {
    if (importXmlStream == null) throw new IllegalArgumentException("Import XML cannot be null");
    importHelper(type, new InputSource.StreamSource(importXmlStream), name, timestampForTesting);
  }

  /**
   * Every public import ends here. The type selects the import kind on the server. The name and
   * the testing timestamp are sent only when they are non-null, so the server sees them as absent
   * rather than empty.
   */
  private void importHelper(String type, InputSource importXmlSource, String name, Long timestampForTesting) throws IOException {
    ArgMap args = new ArgMap();
    args.put("type", type);
    if (timestampForTesting != null) {
    	args.put("timestamp_for_testing", timestampForTesting);
    }
    if (name != null) {
      args.put("import_name", name);
    }
    // Uses the import timeout, not the query timeout, because the whole XML body is uploaded in
    // this one call.
    Request req = Request.requestWithBody(Method.POST, "/esales/cluster/import", args, importXmlSource, cluster.timeouts().connect, cluster.timeouts().importTimeout);
    // The response is closed by try-with-resources after checkBody, so an error in the body
    // surfaces as an exception and the connection is still released.
    try (Response res = cluster.loadBalancer().send("", req)) {
      res.checkBody();
    }
  }
  /** Imports product export file. */
  public final void importProducts(File importFile, String name) throws IOException {
    importHelper("products", importFile, name, null);
  }

  public final void importProducts(InputStream importXml, String name) throws IOException {
    importHelper("products", importXml, name, null);
  }

  /** Import panels export file. */
  public final void importPanels(File importFile, String name) throws IOException {
    importHelper("panels", importFile, name, null);
  }

  public final void importPanels(InputStream importXml, String name) throws IOException {
    importHelper("panels", importXml, name, null);
  }

  /** Import configuration export file. */
  public final void importConfiguration(File importFile, String name) throws IOException {
    importHelper("configuration", importFile, name, null);
  }

  public final void importConfiguration(InputStream importXml, String name) throws IOException {
    importHelper("configuration", importXml, name, null);
  }

  /** Import synonyms export file. */
  public final void importSynonyms(File importFile, String name) throws IOException {
    importHelper("synonyms", importFile, name, null);
  }

  public final void importSynonyms(InputStream importXml, String name) throws IOException {
    importHelper("synonyms", importXml, name, null);
  }

  /** Imports ads export file. */
  public final void importAds(File importFile, String name) throws IOException {
    importHelper("ads", importFile, name, null);
  }

  public final void importAds(InputStream importXml, String name) throws IOException {
    importHelper("ads", importXml, name, null);
  }

  // Utility function, because we use the same logic for all export types
  InputStream exportHelper(String type) throws IOException {
    // The path is built as "/esales/" + type. For example, "products" requests "/esales/products"
    // with the export timeout.
    Request req = Request.request(Method.GET, "/esales/" + type, cluster.timeouts().connect, cluster.timeouts().export);
    Response res = cluster.loadBalancer().send("", req);
    // The response is not closed here; its body stream is returned, so the caller owns closing it.
    return res.bodyAsResponseClosingStream();
  }

  /** Downloads product datafile export. @return number of bytes downloaded. */
  public final long exportProducts(File dest) throws IOException {
    // Opens the export stream and hands it to save, which closes it whether or not the copy
    // succeeds.
    return save(exportProducts(), dest);
  }

  public final InputStream exportProducts() throws IOException {
    return exportHelper("products");
  }

  /** Returns a streamer over the products matching the filter, with the given presentation attributes. */
  public final ProductStreamer exportProducts(String filter, String presentationAttributes) {
    // Issues no request here; the returned streamer carries the cluster, filter and attributes.
    return new ProductStreamer(cluster, filter, presentationAttributes);
  }

  /** Downloads panels export. @return number of bytes downloaded. */
  public final long exportPanels(File dest) throws IOException {
    return save(exportPanels(), dest);
  }

  public final InputStream exportPanels() throws IOException {
    return exportHelper("panels");
  }

  /** Downloads configuration export. @return number of bytes downloaded. */
  public final long exportConfiguration(File dest) throws IOException {
    return save(exportConfiguration(), dest);
  }

  public final InputStream exportConfiguration() throws IOException {
    return exportHelper("configuration");
  }

  /** Downloads synonyms export. @return number of bytes downloaded. */
  public final long exportSynonyms(File dest) throws IOException {
    return save(exportSynonyms(), dest);
  }

  public final InputStream exportSynonyms() throws IOException {
    return exportHelper("synonyms");
  }

  /** Downloads ads export. @return number of bytes downloaded. */
  public final long exportAds(File dest) throws IOException {
    return save(exportAds(), dest);
  }

  public final InputStream exportAds() throws IOException {
    return exportHelper("ads");
  }

  /**
   * Copies the stream into the file in 8192-byte chunks and returns the total byte count. For a
   * 20000-byte body read in full chunks, the reads give 8192, 8192 and 3616 bytes, for a total of
   * 20000. The output file is closed by try-with-resources, and the input is closed in finally
   * even when writing fails.
   */
  protected final long save(InputStream is, File f) throws IOException {
    try {
      long size = 0;
      try (OutputStream os = new FileOutputStream(f)) {
        byte[] buffer = new byte[8192];
        // read returns -1 only at end of stream, so a read of 0 bytes keeps the loop going.
        int len = is.read(buffer);
        while(len != -1){
          os.write(buffer, 0, len);
          size += len;
          len = is.read(buffer);
        }
        os.flush();
      }
      return size;
    } finally {
      // Errors from closing the input are swallowed, so they never hide the result or the
      // exception from the copy.
      try {
        is.close();
      } catch (IOException ignore) {}
    }
  }

  /**
   * A GET with no arguments or body, using the query timeout. Callers must close the returned
   * response.
   */
  Response getHelper(String path) throws RequestException, ClusterUnavailableException {
    Request req = Request.requestWithAllSettings(Method.GET, path, null, null, cluster.timeouts().connect, cluster.timeouts().query, true, false);
    return cluster.loadBalancer().send("", req);
  }

  public List<String> availableMarkets() throws IOException {
    try {
      try (Response res = getHelper("/esales/markets")) {
        MarketParser parser = new MarketParser();
        parser.parse(res.bodyAsStream());
        // The list from the parser is returned as an unmodifiable view.
        return Collections.unmodifiableList(parser.markets());
      }
    } catch(Exception e) {
      throw new IOException(e);
    }
  }

  /** Returns a reporter for sessions within a certain time interval. */
  public Reporter reporter(String market, TimeInterval interval) {
    return new Reporter(protocol(), market, interval);
  }

  /** Creates a reporter for sessions with unknown market within a certain time interval. */
  public Reporter reporterForUnknownMarket(TimeInterval interval) {
    return new Reporter(protocol(), MarketConstants.UNKNOWN_MARKET, interval);
  }

  /**
   * Returns an xml document with the latest notification messages.
   */
  public String latestNotifications() throws IOException {
    Request req = Request.request(Method.GET, "/esales/cluster/notifications", cluster.timeouts().connect, cluster.timeouts().query);
    try (Response res = cluster.loadBalancer().send("", req)) {
      return res.bodyAsString();
    }
  }

  /** Return the content of the server log.
   * @param serverIndex the index of the server
   * @param name the name of the log one retrieves the names using {@link #serverLogNames()}
   * @return the log content
   * @throws IOException */
  public String serverLog(int serverIndex, String name) throws IOException {
    ArgMap args = new ArgMap();
    args.put("index", serverIndex);
    args.put("name", name);
    // Uses the import timeout, presumably because a log can be large.
    Request req = Request.requestWithArguments(Method.GET, "/esales/cluster/log", args, cluster.timeouts().connect, cluster.timeouts().importTimeout);
    try (Response res = cluster.loadBalancer().send("", req)) {
      return res.bodyAsString();
    }
  }

  /**
   * Returns the log names available to {@link #serverLog(int, String)}
   */
  public List<String> serverLogNames() throws IOException {
    try (Response res = getHelper("/esales/log_names")) {
      // Decodes a list whose root element is "log_names" and whose items are "log_name" elements.
      return XmlListCodec.decode("log_names", "log_name", res.bodyAsString());
    }
  }

  /**
   * Returns an xml document with the current status of the cluster.
   */
  public String status() throws IOException {
    // Uses the export timeout instead of the query timeout used by getHelper.
    Request req = Request.requestWithAllSettings(Method.GET, "/esales/cluster/status", null, null, cluster.timeouts().connect, cluster.timeouts().export, true, false);
    try (Response res = cluster.loadBalancer().send("", req)) {
      return res.bodyAsString();
    }
  }
}
