/*
 * An example caller of the connector: points an OnPremConnector (and a CloudConnector over HTTPS)
 * at a cluster on this machine and runs each job once, printing what came back. Arguments: host,
 * port and HTTPS port of the cluster, for example the stand-in in stubs/.
 */
package example;

import com.velmeria.esales.connector.CloudConnector;
import com.velmeria.esales.connector.CssClass;
import com.velmeria.esales.connector.FilterBuilder;
import com.velmeria.esales.connector.JavaScriptNotifier;
import com.velmeria.esales.connector.OnPremConnector;
import com.velmeria.esales.connector.Order;
import com.velmeria.esales.connector.Reporter;
import com.velmeria.esales.connector.Result;
import com.velmeria.esales.connector.SKUList;
import com.velmeria.esales.connector.PanelContent;
import com.velmeria.esales.connector.Session;
import com.velmeria.esales.connector.Subpanel;
import com.velmeria.esales.connector.report.Report;
import com.velmeria.esales.connector.report.TimelineType;
import com.velmeria.esales.connector.time.Duration;
import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.esales.connector.time.Unit;
import com.velmeria.esales.filesystem.DiskFileNode;
import com.velmeria.esales.filesystem.FilePool;
import com.velmeria.util.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Example {
  static final String PRODUCTS = "<products><product><product_key>p1</product_key><title>Red shoe</title><brand>acme</brand><price>100</price></product>"
      + "<product><product_key>p2</product_key><title>Blue shoe</title><brand>acme</brand><price>80</price></product>"
      + "<product><product_key>p3</product_key><title>Green hat</title><brand>hatco</brand><price>30</price></product>"
      + "<category><key>clothes</key><display_name>Clothes</display_name></category>"
      + "<category><key>shoes</key><parent>clothes</parent><display_name>Shoes</display_name></category></products>";
  static final String PANELS = "<panels><panel path=\"/home\" format=\"products\" filter=\"brand:'acme'\"/>"
      + "<panel path=\"/home/count\" format=\"count\"/><panel path=\"/ads\" format=\"ads\"/>"
      + "<panel path=\"/brands\" format=\"values\" attribute=\"brand\"/><panel path=\"/complete\" format=\"completions\" attribute=\"title\"/>"
      + "<panel path=\"/spell\" format=\"corrections\"/><panel path=\"/popular\" format=\"phrases\"/>"
      + "<panel path=\"/tree\" format=\"category_tree\"/><panel path=\"/categories\" format=\"category_list\"/></panels>";
  static final String CONFIGURATION = "<configuration><attribute name=\"title\" type=\"text\" string_rule=\"lowercase\" scan_rule=\"words\"/>"
      + "<attribute name=\"price\" type=\"number\"/></configuration>";
  static final String SYNONYMS = "<synonyms><synonym><word>shoe</word><word>sneaker</word></synonym></synonyms>";
  static final String ADS = "<ads><ad><ad_key>a1</ad_key><name>Shoe sale</name></ad></ads>";

  static InputStream stream(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  static File file(String s) throws Exception {
    File f = File.createTempFile("import", ".xml");
    f.deleteOnExit();
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  static String read(InputStream in) throws Exception {
    try (InputStream i = in) {
      return IOUtils.toString(i, StandardCharsets.UTF_8);
    }
  }

  static void print(String job, Object result) {
    System.out.println(job + ": " + result);
  }

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : "localhost";
    String port = args.length > 1 ? args[1] : "35810";
    String httpsPort = args.length > 2 ? args[2] : "35811";
    String address = host + ":" + port;

    OnPremConnector connector = OnPremConnector.defineCluster(address + ";group;alias");
    print("defineCluster", connector != null);
    connector.importProducts(file(PRODUCTS), "shop");
    connector.importPanels(stream(PANELS), "shop");
    connector.importConfiguration(file(CONFIGURATION), "shop");
    connector.importSynonyms(stream(SYNONYMS), "shop");
    connector.importAds(file(ADS), "shop");
    File exported = File.createTempFile("products", ".xml");
    exported.deleteOnExit();
    print("exportProducts(file) bytes", connector.exportProducts(exported));
    print("exportProducts", read(connector.exportProducts()));
    print("exportPanels", read(connector.exportPanels()));
    print("exportConfiguration bytes", connector.exportConfiguration(exported));
    print("exportSynonyms", read(connector.exportSynonyms()));
    print("exportAds", read(connector.exportAds()));
    print("exportProducts(filter, attributes)", connector.exportProducts("brand:'acme'", "title").toList());

    connector.synchronize(true);
    connector.defragment();
    print("synchronize and defragment", "done");
    print("availableAttributeTypes", connector.availableAttributeTypes());
    print("availableStringRules", connector.availableStringRules());
    print("availableScanRules", connector.availableScanRules());
    print("availableProductAttributes", connector.availableProductAttributes());
    print("availableAdAttributes", connector.availableAdAttributes());
    print("availableCategoryAttributes", connector.availableCategoryAttributes());

    Session session = connector.session("s1", "c1", "SE");
    print("panel /home", session.panel("/home").retrieveContent(Map.of()).resultAsProducts());
    print("panel /home/count", session.panel("/home/count").retrieveContent(Map.of("search_phrase", "shoe")).resultAsCount().getCount());
    print("panel /ads as XML", read(session.panel("/ads").retrieveContentAsXml(Map.of())));
    String ticket = session.panel("/home").retrieveContent(Map.of("search_phrase", "red")).resultAsProducts().getProducts().get(0).getTicket();
    print("CSS classes", CssClass.get().forClickNotificationAndSiteOverlay(ticket) + " / " + CssClass.get().forAddingToCartNotification(ticket));
    PanelContent page = session.dynamicPage("Start page").addSubpanel(Subpanel.create("left", "/home"))
        .addSubpanel(Subpanel.create("right", "/brands")).retrieveContent();
    print("dynamic page left", page.subpanel("left").resultAsProducts());
    print("dynamic page right", page.subpanel("right").resultAsValues());
    print("panel /brands (values)", session.panel("/brands").retrieveContent(Map.of()).resultAsValues());
    print("panel /complete (completions)", session.panel("/complete").retrieveContent(Map.of("search_prefix", "b")).resultAsCompletions());
    print("panel /spell (corrections)", session.panel("/spell").retrieveContent(Map.of("search_phrase", "sneaker")).resultAsCorrections());
    print("panel /popular (phrases)", session.panel("/popular").retrieveContent(Map.of()).resultAsPhrases());
    Result.CategoryNode tree = session.panel("/tree").retrieveContent(Map.of()).resultAsCategoryTree();
    print("panel /tree (category_tree)", tree.getDisplayName() + " > " + tree.getSubcategories().get(0).getDisplayName());
    print("panel /categories (category_list)", session.panel("/categories").retrieveContent(Map.of()).resultAsCategoryList());
    session.notifyProperty("market", "SE");
    session.notifyClick("/ads::a1");
    session.notifyAddingToCart(ticket);
    session.notifyNonEsalesAddingToCart("p3", null);
    Order order = new Order();
    order.addTicket(ticket).putQuantity(2).putUnitSellingPrice(90).putCurrentUnitPrice(100).putUnitCost(50);
    order.addProduct("p2").putQuantity(1);
    session.notifyPayment(order);
    session.notifyPayment(List.of("p3"), 30);
    session.notifyPayment(new SKUList().addProduct("p2"));
    session.notifyPayment(ticket);
    session.notifyRating("p1", 5);
    JavaScriptNotifier.notify(connector, "s1", "js1", "click", ticket, "p1", null);
    JavaScriptNotifier.notifyWithProperties(connector, "s1", "c1", "SE", "js2", "rating", null, "p1", "4");
    print("end", session.end());
    Session guest = connector.session("s2", "c2", null);
    guest.notifyPayment(List.of("p3"), 30);
    guest.end();
    print("latestNotifications", connector.latestNotifications());

    TimeInterval today = TimeInterval.today(TimeZone.getDefault());
    Reporter reporter = connector.reporter("SE", today);
    Duration hour = Duration.create(1, Unit.HOUR);
    List<String> ads = List.of("a1");
    Report[] reports = {reporter.adList(null, null), reporter.adConversion(ads, hour), reporter.adPlacement(ads),
        reporter.adOrderValue(ads, TimelineType.DAY_IN_WEEK), reporter.panelConversion("/home"),
        reporter.sessionStatistics(hour), reporter.sessionSummary(), reporter.searchStatistics(),
        reporter.productSalesByAttribute("brand", null, null), reporter.productSalesByTime(TimelineType.DAY_IN_WEEK, null),
        reporter.productTopSellers(FilterBuilder.universe(), "revenue", 1, 5), reporter.topSellingSearches(null, 1, 5),
        connector.reporterForUnknownMarket(today).sessionSummary()};
    for (Report report : reports) {
      File xml = File.createTempFile("report", ".xml");
      File csv = File.createTempFile("report", ".csv");
      xml.deleteOnExit();
      csv.deleteOnExit();
      report.exportToXml(xml);
      report.exportToExcel(csv);
      print(report.getClass().getSimpleName() + " as Excel", "\n" + new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }
    print("report XML", read(reports[4].exportToXml()));

    print("availableMarkets", connector.availableMarkets());
    String[] logged = connector.serverLog(0, "requests").split("\n");
    print("last logged request, with its User-Agent", logged[logged.length - 1]);
    print("serverLogNames", connector.serverLogNames());
    print("serverLog lines", logged.length);
    print("status", connector.status());
    print("queryStatistics", connector.queryStatistics(0));
    String panelXml = "<panel format=\"products\" filter=\"brand:'hatco'\"/>";
    print("testPanel", connector.testPanel(panelXml, "/test", "main", Map.of(), null, "SE", null));
    print("testPanelAndParse", connector.testPanelAndParse(panelXml, "/test", "main", Map.of(), "t1", "SE", "c1").resultAsProducts());

    // A file pool keeps at most two files open; reading three in turn revives each where it stopped.
    File dir = Files.createTempDirectory("pool").toFile();
    FilePool pool = new FilePool(new DiskFileNode(dir), 2, 3, 1, TimeUnit.SECONDS);
    InputStream[] in = new InputStream[3];
    StringBuilder[] text = new StringBuilder[3];
    for (int i = 0; i < 3; i++) {
      Files.writeString(new File(dir, "f" + i).toPath(), "file " + i + " holds these words");
      in[i] = pool.inputStream("f" + i);
      text[i] = new StringBuilder();
    }
    for (int step = 0, c; step < 10; step++) {
      for (int i = 0; i < 3; i++) {
        for (int k = 0; k < 3 && (c = in[i].read()) != -1; k++) {
          text[i].append((char) c);
        }
      }
    }
    for (int i = 0; i < 3; i++) {
      in[i].close();
      new File(dir, "f" + i).delete();
      print("FilePool f" + i, text[i]);
    }
    dir.delete();

    // The cloud connector speaks HTTPS; the stand-in's self-signed key is trusted through its keystore.
    System.setProperty("javax.net.ssl.trustStore", "target/standin-keystore.jks");
    System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    CloudConnector cloud = CloudConnector.getOrCreate("esales://user:secret@" + host + ":" + httpsPort);
    cloud.importActiveMarkets(stream("<markets><market>SE</market><market>NO</market></markets>"), "shop");
    print("exportActiveMarkets", read(cloud.exportActiveMarkets()));
    print("cloud availableMarkets", cloud.availableMarkets());
  }
}
