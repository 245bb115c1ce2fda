/*
 * Tests of the rules that the connector's jobs rest on: cluster URIs, the load balancer's failover,
 * the order and SKU encodings, filter strings and panel answers that hold an exception.
 */
package com.velmeria.esales.connector;

import static org.junit.jupiter.api.Assertions.*;

import com.velmeria.esales.connector.report.ReportException;
import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.panel.Path;
import com.velmeria.util.http.Authority;
import com.velmeria.util.http.BadServerException;
import com.velmeria.util.http.FakeServer;
import com.velmeria.util.http.Method;
import com.velmeria.util.http.MockRequestExecutor;
import com.velmeria.util.http.MockResponse;
import com.velmeria.util.http.NetException;
import com.velmeria.util.http.RedirectException;
import com.velmeria.util.http.Request;
import com.velmeria.util.http.RequestException;
import com.velmeria.util.http.Response;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.SourceException;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class ConnectorRulesTest {
  @Test
  void clusterUriReadsAccountServersAndArgumentsAndRefusesBadOnes() throws Exception {
    ClusterUri uri = ClusterUri.parse("esales://user:p%40ss@a:1234;b?connection_timeout=50&ignore_certificates=true");
    assertEquals("user", uri.user());
    assertEquals("p@ss", uri.password());
    assertEquals(List.of("a", "b"), uri.hosts());
    assertEquals(1234, uri.port(0, 35810));
    assertEquals(35810, uri.port(1, 35810));
    assertEquals(50, uri.timeout("connection_timeout", 0));
    assertEquals(7, uri.timeout("query_timeout", 7));
    assertTrue(uri.ignoreCertificate());
    assertEquals("/acc", ClusterUri.parse("u:p@host/acc").path());
    for (String bad : new String[] {"http://a", "a:70000;b", "a:x;b", "a?query_timeout=1&query_timeout=2", "a?colour=red"}) {
      assertThrows(MalformedURLException.class, () -> ClusterUri.parse(bad), bad);
    }
    MockRequestExecutor none = new MockRequestExecutor();
    for (String bad : new String[] {"user@a:1", "a:1/path", "a:70000"}) {
      assertThrows(MalformedURLException.class, () -> new OnPremConnector(bad, none), bad);
    }
  }

  /** A fake server that counts its requests and answers with a body or throws what it is given. */
  static class Counting extends FakeServer {
    final RequestException failure;
    int requests;

    Counting(RequestException failure) {
      this.failure = failure;
    }

    @Override
    public Response respond(Request req) throws RequestException {
      requests++;
      if (failure != null) {
        throw failure;
      }
      return new MockResponse("ok");
    }
  }

  private static int sendFromManySessions(LoadBalancer balancer) throws Exception {
    int answered = 0;
    for (int session = 0; session < 20; session++) {
      answered += balancer.send("session" + session, Request.request(Method.GET, "/x", 10, 10)).bodyAsString().equals("ok") ? 1 : 0;
    }
    return answered;
  }

  @Test
  void loadBalancerSkipsAndBlocksFailingServers() throws Exception {
    Authority a = new Authority("a", 1), b = new Authority("b", 1), down = new Authority("down", 1);
    // A server that refuses the connection is skipped for the next, and then left alone.
    MockRequestExecutor executor = new MockRequestExecutor();
    Counting ok = new Counting(null), refusing = new Counting(new NetException("Connection refused"));
    executor.addFakeServer(a, ok);
    executor.addFakeServer(down, refusing);
    assertEquals(20, sendFromManySessions(new LoadBalancer(new Authority[] {down, a}, executor)));
    assertEquals(20, ok.requests);
    assertEquals(1, refusing.requests);

    // A 503 blocks the server, so only the first session that meets it asks it.
    Counting busy = new Counting(new BadServerException(503, "Busy", ""));
    executor.addFakeServer(b, busy);
    assertEquals(20, sendFromManySessions(new LoadBalancer(new Authority[] {a, b}, executor)));
    assertEquals(1, busy.requests);

    // A 500 does not block: later sessions that start with the server ask it again.
    Counting broken = new Counting(new BadServerException(500, "Broken", ""));
    executor.addFakeServer(b, broken);
    assertEquals(20, sendFromManySessions(new LoadBalancer(new Authority[] {a, b}, executor)));
    assertTrue(broken.requests > 1, "requests: " + broken.requests);

    // A 302 moves on to the next server; a 301 is thrown at once.
    executor.addFakeServer(b, new Counting(new RedirectException("302 Found", "/x")));
    assertEquals(20, sendFromManySessions(new LoadBalancer(new Authority[] {a, b}, executor)));
    executor.addFakeServer(b, new Counting(new RedirectException("301 Moved", "/x")));
    LoadBalancer moved = new LoadBalancer(new Authority[] {b}, executor);
    assertThrows(RedirectException.class, () -> moved.send("s", Request.request(Method.GET, "/x", 10, 10)));

    // When every attempt fails, the cluster is unavailable, with the last failure as its cause.
    Counting alone = new Counting(new BadServerException(503, "Busy", ""));
    executor.addFakeServer(b, alone);
    LoadBalancer one = new LoadBalancer(new Authority[] {b}, executor);
    ClusterUnavailableException e = assertThrows(ClusterUnavailableException.class, () -> one.send("s", Request.request(Method.GET, "/x", 10, 10)));
    assertTrue(e.getCause() instanceof BadServerException);
    assertEquals(5, alone.requests);
  }

  @Test
  void orderAndSkuListEncodeTheirLinesAndRefuseBadKeys() {
    Order order = new Order();
    order.addProduct("p1").putQuantity(2);
    order.addVariant("p2", "v1").putUnitSellingPrice(9);
    order.addTicket("/home:a,b:p3");
    // Each line escapes the comma of its key, and the list of lines escapes that escape again.
    assertEquals("p1,PRODUCT,quantity=2;p2\\\\,v1,VARIANT_WITH_PRODUCT,selling_price=9.0;/home:a\\\\,b:p3,TICKET,", order.serialize());
    assertEquals(List.of("p1"), order.products());
    assertEquals(List.of("p2,v1"), order.variants());
    for (String bad : new String[] {"", "a b", "a,b", "a\tb"}) {
      assertThrows(IllegalArgumentException.class, () -> order.addProduct(bad), bad);
      assertThrows(IllegalArgumentException.class, () -> new SKUList().addVariant("p", bad), bad);
    }
    assertEquals("p1;,;v1,p2;v2", new SKUList().addProduct("p1").addVariant("v1").addVariant("p2", "v2").build());
    assertThrows(IllegalArgumentException.class, () -> new SKUList().addVariant("p", null));
  }

  @Test
  void filterStringsGroupOperandsAndEscapeNamesAndValues() {
    Filter filter = FilterBuilder.and(FilterBuilder.attribute("brand", "it's"),
        FilterBuilder.or(FilterBuilder.attribute(new String[] {"a:b", "c"}, "x\\y"), FilterBuilder.not(FilterBuilder.range("price", "1", "5"))),
        FilterBuilder.incremental("title", "sho"));
    assertEquals("brand:'it\\'s' AND (a\\:b,c:'x\\\\y' OR NOT price:['1','5')) AND title*:'sho'", filter.toString());
    assertEquals("a:'1' OR (b:'2' AND c:'3')", FilterBuilder.or(FilterBuilder.attribute("a", "1"),
        FilterBuilder.and(FilterBuilder.attribute("b", "2"), FilterBuilder.attribute("c", "3"))).toString());
    assertEquals("NOT (x OR y) AND p:('1','2']", FilterBuilder.and(FilterBuilder.not(FilterBuilder.fromString("x OR y")),
        FilterBuilder.range("p", "1", "2", false, true)).toString());
    assertEquals("UNIVERSE AND EMPTY", FilterBuilder.and(new Filter[] {FilterBuilder.universe(), FilterBuilder.empty()}).toString());
    assertThrows(InvalidFilterException.class, () -> FilterBuilder.attribute(new String[] {""}, "v"));
    assertThrows(InvalidFilterException.class, () -> FilterBuilder.and(FilterBuilder.universe(), null));
  }

  @Test
  void panelAnswerWithAnExceptionThrowsItsMessageAsPanelException() throws Exception {
    String xml = "<content><panel><panels><panel role=\"good\"><result format=\"count\"><no_of_products>3</no_of_products></result></panel>"
        + "<panel role=\"bad\"><exception><message>No such attribute: colour</message></exception></panel></panels></panel></content>";
    PanelContent content = new PanelParser(Path.parse("/page")).parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals(3, content.subpanel("good").resultAsCount().getCount());
    // An error counts as a result, which result() then throws.
    assertTrue(content.subpanel("bad").hasResult());
    PanelException e = assertThrows(PanelException.class, () -> content.subpanel("bad").result());
    assertEquals("No such attribute: colour", e.getMessage());
    assertThrows(ParseException.class, () -> new PanelParser(Path.parse("/p")).parse(
        new ByteArrayInputStream("<content><panel><result format=\"count\"><no_of_products>x</no_of_products></result></panel></content>".getBytes(StandardCharsets.UTF_8))));
  }

  @Test
  void reportAnswerOfTheWrongShapeFailsWithTheParsersException() throws Exception {
    String[] report = new String[1];
    MockRequestExecutor executor = new MockRequestExecutor();
    executor.addFakeServer(new Authority("a", 1), new FakeServer() {
      @Override
      public Response respond(Request req) {
        return new MockResponse(req.toString().contains("path: /esales/reports/") ? report[0] : "a:1");
      }
    });
    Reporter reporter = new OnPremConnector("a:1", executor).reporter("SE", TimeInterval.parse("2014-05-01/P1D"));
    report[0] = "<reply><function status=\"success\"><report><time_interval>";
    ReportException cut = assertThrows(ReportException.class, () -> reporter.adList(null, null));
    assertEquals("Cannot get ad list.", cut.getMessage());
    assertTrue(cut.getCause() instanceof SourceException, String.valueOf(cut.getCause()));
    report[0] = "<reply><other/></reply>";
    ReportException shape = assertThrows(ReportException.class, () -> reporter.sessionSummary());
    assertTrue(shape.getCause() instanceof FormatException, String.valueOf(shape.getCause()));
  }

  @Test
  void productStreamThatCannotStartClosesItsAnswer() throws Exception {
    String[] body = new String[1];
    boolean[] closed = new boolean[1];
    MockRequestExecutor executor = new MockRequestExecutor();
    executor.addFakeServer(new Authority("a", 1), new FakeServer() {
      @Override
      public Response respond(Request req) {
        if (!req.toString().contains("path: /esales/products/")) {
          return new MockResponse("a:1");
        }
        return new MockResponse(new ByteArrayInputStream(body[0].getBytes(StandardCharsets.UTF_8)) {
          @Override
          public void close() {
            closed[0] = true;
          }
        });
      }
    });
    ProductStreamer streamer = new OnPremConnector("a:1", executor).exportProducts(null, null);
    for (String bad : new String[] {"<other/>", "<products><product><title>x</price></product></products>"}) {
      body[0] = bad;
      closed[0] = false;
      assertThrows(RuntimeException.class, streamer::iterator, bad);
      assertTrue(closed[0], bad);
    }
  }
}
