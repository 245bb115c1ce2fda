/*
 * A stand-in for the e-sales cluster, which cannot be had here: a small HTTP (and HTTPS) server
 * that answers the connector's requests from what it was sent. It keeps imports per type and
 * import name, exports them again, lists the imported products that a panel's filter matches (or
 * their values, synonyms, recorded search phrases or categories, by the panel's format), answers
 * dynamic pages panel by panel, records notifications and panel displays, and builds reports from
 * them (StandInReports). No search engine, no analytics beyond counting. Start: java
 * standin.EsalesStandIn PORT [HTTPS_PORT].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.velmeria.util.string.ListCodec;
import com.velmeria.util.string.MapCodec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EsalesStandIn {
  /** The keystore of the HTTPS port; a caller trusts it as its trust store. */
  public static final String KEYSTORE = "target/standin-keystore.jks";
  public static final String KEYSTORE_PASSWORD = "standin";

  /** One recorded event: a notification or a panel display. */
  static class Event {
    final String type;
    final Map<String, String> args;
    final String market;
    final long time;

    Event(String type, Map<String, String> args, String market, long time) {
      this.type = type;
      this.args = args;
      this.market = market;
      this.time = time;
    }

    String session() {
      return args.getOrDefault("session_key", "");
    }
  }

  /** A refusal: the status and the XML message body that RequestFailedException reads. */
  static class Refusal extends Exception {
    final int status;

    Refusal(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  final Map<String, TreeMap<String, Document>> imports = new TreeMap<>();
  final List<Event> events = new ArrayList<>();
  final List<String> requestLog = new ArrayList<>();
  private String definedCluster;
  private final List<HttpServer> servers = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    EsalesStandIn standIn = new EsalesStandIn();
    standIn.start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
    System.out.println("e-sales stand-in listening on port " + args[0]
        + (args.length > 1 ? ", https on port " + args[1] + " (trust store " + KEYSTORE + ")" : ""));
  }

  /** Starts the HTTP port and, when httpsPort is not -1, the HTTPS port. */
  public void start(int port, int httpsPort) throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
    servers.add(http);
    if (httpsPort != -1) {
      HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
      servers.add(https);
    }
    for (HttpServer server : servers) {
      server.createContext("/", this::exchange);
      server.start();
    }
  }

  public void stop() {
    for (HttpServer server : servers) {
      server.stop(0);
    }
  }

  /** A self-signed key for localhost, made by the JDK's keytool on the first start. */
  private static SSLContext sslContext() throws Exception {
    File store = new File(KEYSTORE);
    if (!store.exists()) {
      store.getParentFile().mkdirs();
      String keytool = System.getProperty("java.home") + "/bin/keytool";
      Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
          "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "3650", "-storetype", "JKS",
          "-keystore", store.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
          .inheritIO().start();
      if (p.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
    }
    KeyStore ks = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(store)) {
      ks.load(in, KEYSTORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  private void exchange(HttpExchange ex) throws IOException {
    int status = 200;
    String answer;
    try {
      Map<String, String> args = query(ex.getRequestURI().getRawQuery());
      byte[] body = ex.getRequestBody().readAllBytes();
      String host = ex.getRequestHeaders().getFirst("Host");
      synchronized (this) {
        requestLog.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
        answer = answer(ex.getRequestURI().getPath(), args, ex.getRequestHeaders().getFirst("eSales-market"), body, host);
      }
    } catch (Refusal r) {
      status = r.status;
      answer = "<message>" + escape(r.getMessage()) + "</message>";
    } catch (Exception e) {
      System.err.println("refused " + ex.getRequestURI() + ": " + e);
      status = 400;
      answer = "<message>" + escape(String.valueOf(e)) + "</message>";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> args = new LinkedHashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        args.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return args;
  }

  /** Routes one request by its path; the connector's paths are listed in its Connector classes. */
  String answer(String path, Map<String, String> args, String market, byte[] body, String host) throws Exception {
    long now = args.containsKey("timestamp_for_testing") ? Long.parseLong(args.get("timestamp_for_testing")) : System.currentTimeMillis();
    String eventMarket = market == null ? "Unknown" : market;
    if (path.startsWith("/esales/notifications/")) {
      String type = path.substring("/esales/notifications/".length());
      events.add(new Event(type, args, eventMarket, now));
      return "";
    }
    if (path.startsWith("/esales/panels/")) {
      Element panel = panel(path.substring("/esales/panels".length()));
      return panelAnswer(panel, path.substring("/esales/panels".length()), args, eventMarket, now, true);
    }
    if (path.startsWith("/esales/dynamic_page/")) {
      return dynamicPage(new String(body, StandardCharsets.UTF_8), args, eventMarket, now);
    }
    if (path.startsWith("/esales/test/panels/")) {
      Element panel = parse(body).getDocumentElement();
      return panelAnswer(panel, path.substring("/esales/test/panels".length()), args, eventMarket, now, false);
    }
    if (path.startsWith("/esales/reports/")) {
      return new StandInReports(this, args).report(path.substring("/esales/reports/".length()));
    }
    if (path.startsWith("/accounts/") && path.endsWith("/cluster/https")) {
      return host;
    }
    switch (path) {
      case "/esales/cluster":
        return definedCluster == null ? host : nodes(definedCluster);
      case "/esales/cluster/define_cluster":
        if (definedCluster != null) {
          return "fail\nA cluster is already defined: " + definedCluster;
        }
        definedCluster = args.get("cluster");
        return "success\n";
      case "/esales/cluster/synchronize":
      case "/esales/cluster/defrag":
        return "working\nsuccess\n";
      case "/esales/cluster/import":
        return importXml(args.get("type"), args.get("import_name"), body);
      case "/esales/cluster/notifications":
        return notificationsXml();
      case "/esales/cluster/log":
        if (!"0".equals(args.get("index")) || !"requests".equals(args.get("name"))) {
          throw new Refusal(404, "No log " + args.get("name") + " on server " + args.get("index"));
        }
        return String.join("\n", requestLog) + "\n";
      case "/esales/log_names":
        return "<log_names><log_name>requests</log_name></log_names>";
      case "/esales/cluster/status":
        return "<status><servers>1</servers><cluster>" + escape(definedCluster == null ? host : definedCluster)
            + "</cluster><imports>" + importCounts() + "</imports><notifications>" + events.size()
            + "</notifications></status>";
      case "/esales/markets":
        return list("markets", "market", markets());
      case "/esales/attribute_types":
        return list("types", "type", configurationValues("type"));
      case "/esales/rules":
        return "<rules>" + list("scan_rules", "class", configurationValues("scan_rule"))
            + list("string_rules", "class", configurationValues("string_rule")) + "</rules>";
      case "/esales/attributes":
        return "<response><function><attributes>" + list("product_attributes", "attribute", attributeNames("products", "product"))
            + list("ad_attributes", "attribute", attributeNames("ads", "ad"))
            + list("category_attributes", "attribute", attributeNames("products", "category")) + "</attributes></function></response>";
      case "/esales/products/selection":
        return productsXml(items("products", "product"), args.get("filter"), args.get("presentation_attributes"), null, "product");
      case "/querystats/display":
        return queryStatistics();
      default:
        if (path.startsWith("/esales/") && imports.containsKey(path.substring("/esales/".length()))) {
          return export(path.substring("/esales/".length()));
        }
        throw new Refusal(404, "Nothing is served at " + path);
    }
  }

  private static String nodes(String clusterString) {
    List<String> nodes = new ArrayList<>();
    for (String part : clusterString.split(";")) {
      if (part.contains(":")) {
        nodes.add(part);
      }
    }
    return String.join(";", nodes);
  }

  private String importXml(String type, String name, byte[] body) throws Refusal {
    if (type == null || type.isEmpty()) {
      throw new Refusal(400, "Missing import type.");
    }
    try {
      imports.computeIfAbsent(type, t -> new TreeMap<>()).put(name == null ? "" : name, parse(body));
    } catch (Exception e) {
      return "fail\nThe " + type + " import is not XML: " + e.getMessage() + "\n";
    }
    return "working\nsuccess\n";
  }

  static Document parse(byte[] body) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
  }

  /** One document of a type: the first import's root holding the children of every import. */
  private String export(String type) throws Exception {
    Document out = null;
    for (Document doc : imports.get(type).values()) {
      if (out == null) {
        out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        out.appendChild(out.importNode(doc.getDocumentElement(), false));
      }
      for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
        out.getDocumentElement().appendChild(out.importNode(n, true));
      }
    }
    StringWriter w = new StringWriter();
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.transform(new DOMSource(out), new StreamResult(w));
    return w.toString();
  }

  /** The elements of one name in every import of a type, as attribute maps of their children. */
  List<Map<String, String>> items(String type, String element) {
    List<Map<String, String>> items = new ArrayList<>();
    for (Document doc : imports.getOrDefault(type, new TreeMap<>()).values()) {
      NodeList nodes = doc.getElementsByTagName(element);
      for (int i = 0; i < nodes.getLength(); i++) {
        Map<String, String> item = new LinkedHashMap<>();
        for (Node n = nodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
          if (n instanceof Element) {
            item.put(n.getNodeName(), n.getTextContent().trim());
          }
        }
        items.add(item);
      }
    }
    return items;
  }

  private List<String> attributeNames(String type, String element) {
    Set<String> names = new LinkedHashSet<>();
    for (Map<String, String> item : items(type, element)) {
      names.addAll(item.keySet());
    }
    return new ArrayList<>(names);
  }

  /** The distinct values of one attribute of the configuration's attribute elements. */
  private List<String> configurationValues(String attribute) {
    Set<String> values = new LinkedHashSet<>();
    for (Document doc : imports.getOrDefault("configuration", new TreeMap<>()).values()) {
      NodeList nodes = doc.getElementsByTagName("attribute");
      for (int i = 0; i < nodes.getLength(); i++) {
        String v = ((Element) nodes.item(i)).getAttribute(attribute);
        if (!v.isEmpty()) {
          values.add(v);
        }
      }
    }
    return new ArrayList<>(values);
  }

  private String importCounts() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, TreeMap<String, Document>> e : imports.entrySet()) {
      sb.append("<import type=\"").append(escape(e.getKey())).append("\" names=\"")
          .append(escape(String.join(",", e.getValue().keySet()))).append("\"/>");
    }
    return sb.toString();
  }

  private List<String> markets() {
    Set<String> markets = new LinkedHashSet<>();
    for (Document doc : imports.getOrDefault("active_markets", new TreeMap<>()).values()) {
      NodeList nodes = doc.getElementsByTagName("market");
      for (int i = 0; i < nodes.getLength(); i++) {
        markets.add(nodes.item(i).getTextContent().trim());
      }
    }
    for (Event e : events) {
      markets.add(e.market);
    }
    return new ArrayList<>(markets);
  }

  private Element panel(String path) throws Refusal {
    for (Document doc : imports.getOrDefault("panels", new TreeMap<>()).values()) {
      NodeList nodes = doc.getElementsByTagName("panel");
      for (int i = 0; i < nodes.getLength(); i++) {
        if (path.equals(((Element) nodes.item(i)).getAttribute("path"))) {
          return (Element) nodes.item(i);
        }
      }
    }
    throw new Refusal(404, "Unknown panel: " + path);
  }

  /**
   * A dynamic page, in the body that DynamicPage encodes: the page name, the subpanel count and
   * each subpanel (name; public panel; arguments). Each subpanel is answered as its public panel,
   * with the page's arguments and its own, under a role of its name.
   */
  private String dynamicPage(String body, Map<String, String> args, String market, long now) throws Refusal {
    List<String> page = new ListCodec('\n').decodeList(body);
    StringBuilder sb = new StringBuilder("<content><panel><panels>");
    for (String encoded : page.subList(2, 2 + Integer.parseInt(page.get(1)))) {
      List<String> subpanel = new ListCodec(';').decodeList(encoded);
      Map<String, String> subpanelArgs = new LinkedHashMap<>(args);
      subpanelArgs.putAll(new MapCodec().decodeMap(subpanel.get(2)));
      sb.append(panelXml(panel(subpanel.get(1)), subpanel.get(1), subpanel.get(0), subpanelArgs, market, now, true));
    }
    return sb.append("</panels></panel></content>").toString();
  }

  private String panelAnswer(Element panel, String path, Map<String, String> args, String market, long now, boolean record) throws Refusal {
    return "<content>" + panelXml(panel, path, null, args, market, now, record) + "</content>";
  }

  /**
   * A panel lists the imported products (or ads) that its filter matches, narrowed by a
   * search_phrase argument to those with a value that holds the phrase; format count gives their
   * number, values and completions the values of the panel's attribute among them. Each item's
   * ticket names the panel, the phrase and the item, so that a later click, adding to cart or
   * payment can be traced back. A real display is recorded.
   */
  private String panelXml(Element panel, String path, String role, Map<String, String> args, String market, long now, boolean record) throws Refusal {
    String format = panel.getAttribute("format").isEmpty() ? "products" : panel.getAttribute("format");
    boolean ads = format.equals("ads");
    String phrase = args.get("search_phrase");
    List<Map<String, String>> hits = new ArrayList<>();
    Filter filter = Filter.parse(panel.getAttribute("filter"));
    for (Map<String, String> item : ads ? items("ads", "ad") : items("products", "product")) {
      if (filter.matches(item) && (phrase == null || contains(item, phrase))) {
        hits.add(item);
      }
    }
    if (record) {
      Map<String, String> displayArgs = new LinkedHashMap<>(args);
      displayArgs.put("panel", path);
      displayArgs.put("hits", String.valueOf(hits.size()));
      List<String> keys = new ArrayList<>();
      for (Map<String, String> hit : hits) {
        keys.add(hit.getOrDefault(ads ? "ad_key" : "product_key", ""));
      }
      displayArgs.put("items", String.join(",", keys));
      events.add(new Event("display", displayArgs, market, now));
    }
    String result;
    if (format.equals("count")) {
      result = "<no_of_products>" + hits.size() + "</no_of_products>";
    } else if (format.equals("products") || ads) {
      String prefix = path + ":" + (phrase == null ? "" : phrase) + ":";
      result = productsXml(hits, null, panel.getAttribute("attributes"), prefix, ads ? "ad" : "product");
    } else if (format.equals("values")) {
      result = values(valueCounts(hits, panel.getAttribute("attribute"), ""), "count");
    } else if (format.equals("completions")) {
      result = values(valueCounts(hits, panel.getAttribute("attribute"), args.getOrDefault("search_prefix", "")), "rank");
    } else if (format.equals("corrections")) {
      result = values(synonyms(phrase), "rank");
    } else if (format.equals("phrases")) {
      result = values(phrases(), "rank");
    } else if (format.equals("category_tree") || format.equals("category_list")) {
      result = categories(format.equals("category_tree"));
    } else {
      throw new Refusal(400, "Unsupported panel format: " + format);
    }
    return "<panel ticket=\"" + escape(path) + "\"" + (role == null ? "" : " role=\"" + escape(role) + "\"")
        + "><attributes><path>" + escape(path) + "</path></attributes><result format=\"" + escape(format) + "\">"
        + result + "</result></panel>";
  }

  /** The values of one attribute among the items, those that begin with a prefix, with their counts. */
  private static Map<String, Integer> valueCounts(List<Map<String, String>> items, String attribute, String prefix) {
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (Map<String, String> item : items) {
      String v = item.get(attribute);
      if (v != null && v.toLowerCase().startsWith(prefix.toLowerCase())) {
        counts.merge(v, 1, Integer::sum);
      }
    }
    return counts;
  }

  /** The other words of the imported synonym groups that hold the phrase. */
  private Map<String, Integer> synonyms(String phrase) {
    Map<String, Integer> words = new LinkedHashMap<>();
    for (Document doc : imports.getOrDefault("synonyms", new TreeMap<>()).values()) {
      NodeList groups = doc.getElementsByTagName("synonym");
      for (int i = 0; i < groups.getLength(); i++) {
        List<String> group = new ArrayList<>();
        NodeList nodes = ((Element) groups.item(i)).getElementsByTagName("word");
        for (int j = 0; j < nodes.getLength(); j++) {
          group.add(nodes.item(j).getTextContent().trim());
        }
        if (phrase != null && group.stream().anyMatch(phrase::equalsIgnoreCase)) {
          for (String w : group) {
            if (!w.equalsIgnoreCase(phrase)) {
              words.merge(w, 1, Integer::sum);
            }
          }
        }
      }
    }
    return words;
  }

  /** The search phrases of the recorded panel displays, by how often they were asked. */
  private Map<String, Integer> phrases() {
    Map<String, Integer> phrases = new LinkedHashMap<>();
    for (Event e : events) {
      if (e.type.equals("display") && e.args.get("search_phrase") != null) {
        phrases.merge(e.args.get("search_phrase"), 1, Integer::sum);
      }
    }
    return phrases;
  }

  /** Values in the form that ResultHandler reads, most frequent first, with their count or rank. */
  private static String values(Map<String, Integer> counts, String element) {
    List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
    sorted.sort((a, b) -> b.getValue() - a.getValue());
    StringBuilder sb = new StringBuilder("<values>");
    for (int i = 0; i < sorted.size(); i++) {
      sb.append("<value><text>").append(escape(sorted.get(i).getKey())).append("</text><").append(element).append('>')
          .append(element.equals("count") ? sorted.get(i).getValue() : i + 1).append("</").append(element).append("></value>");
    }
    return sb.append("</values>").toString();
  }

  /** The categories of the imported products: a tree from those without a known parent, or a list. */
  private String categories(boolean tree) {
    List<Map<String, String>> all = items("products", "category");
    Set<String> keys = new LinkedHashSet<>();
    for (Map<String, String> c : all) {
      keys.add(c.getOrDefault("key", ""));
    }
    StringBuilder sb = new StringBuilder(tree ? "" : "<category_list>");
    for (Map<String, String> c : all) {
      if (!tree || !keys.contains(c.getOrDefault("parent", ""))) {
        category(sb, c, tree ? all : List.of());
      }
    }
    return sb.append(tree ? "" : "</category_list>").toString();
  }

  private static void category(StringBuilder sb, Map<String, String> category, List<Map<String, String>> all) {
    String key = category.getOrDefault("key", "");
    String parent = category.getOrDefault("parent", "");
    sb.append("<category key=\"").append(escape(key)).append('"').append(parent.isEmpty() ? "" : " parent=\"" + escape(parent) + "\"")
        .append("><display_name>").append(escape(category.getOrDefault("display_name", key))).append("</display_name>");
    StringBuilder children = new StringBuilder();
    for (Map<String, String> c : all) {
      if (key.equals(c.get("parent"))) {
        category(children, c, all);
      }
    }
    if (children.length() > 0) {
      sb.append("<subcategories>").append(children).append("</subcategories>");
    }
    sb.append("</category>");
  }

  private static boolean contains(Map<String, String> item, String phrase) {
    for (String v : item.values()) {
      if (v.toLowerCase().contains(phrase.toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  /** Items in the form that ProductStreamer and ResultHandler read, with the chosen attributes. */
  private static String productsXml(List<Map<String, String>> items, String filterString, String attributes, String ticketPrefix, String element) throws Refusal {
    Filter filter = Filter.parse(filterString);
    List<String> shown = attributes == null || attributes.isEmpty() ? null : Arrays.asList(attributes.split(","));
    StringBuilder sb = new StringBuilder("<" + element + "s>");
    for (Map<String, String> item : items) {
      if (!filter.matches(item)) {
        continue;
      }
      sb.append('<').append(element);
      if (ticketPrefix != null) {
        sb.append(" ticket=\"").append(escape(ticketPrefix + item.getOrDefault(element + "_key", ""))).append('"');
      }
      sb.append('>');
      for (Map.Entry<String, String> a : item.entrySet()) {
        if (shown == null || shown.contains(a.getKey()) || a.getKey().equals(element + "_key")) {
          sb.append('<').append(a.getKey()).append('>').append(escape(a.getValue())).append("</").append(a.getKey()).append('>');
        }
      }
      sb.append("</").append(element).append('>');
    }
    return sb.append("</").append(element).append("s>").toString();
  }

  private String notificationsXml() {
    StringBuilder sb = new StringBuilder("<notifications>");
    for (Event e : events) {
      if (e.type.equals("display")) {
        continue;
      }
      sb.append("<notification type=\"").append(escape(e.type)).append("\" market=\"").append(escape(e.market))
          .append("\" time=\"").append(e.time).append("\">");
      for (Map.Entry<String, String> a : e.args.entrySet()) {
        sb.append("<argument name=\"").append(escape(a.getKey())).append("\">").append(escape(a.getValue())).append("</argument>");
      }
      sb.append("</notification>");
    }
    return sb.append("</notifications>").toString();
  }

  private String queryStatistics() {
    Map<String, Integer> counts = new TreeMap<>();
    for (Event e : events) {
      if (e.type.equals("display")) {
        counts.merge(e.args.get("panel"), 1, Integer::sum);
      }
    }
    StringBuilder sb = new StringBuilder("<html><body><table><tr><th>panel</th><th>queries</th></tr>");
    for (Map.Entry<String, Integer> c : counts.entrySet()) {
      sb.append("<tr><td>").append(escape(c.getKey())).append("</td><td>").append(c.getValue()).append("</td></tr>");
    }
    return sb.append("</table></body></html>").toString();
  }

  static String list(String root, String element, List<String> values) {
    StringBuilder sb = new StringBuilder("<" + root + ">");
    for (String v : values) {
      sb.append('<').append(element).append('>').append(escape(v)).append("</").append(element).append('>');
    }
    return sb.append("</").append(root).append('>').toString();
  }

  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
