/*
 * Part of the stand-in e-sales cluster: builds the twelve reports, in the XML that the
 * connector's report parsers read, from the notifications and panel displays it recorded for the
 * requested market and time interval. Tickets that the stand-in handed out name the panel, the
 * search phrase and the item, so clicks, carts and payments are traced back through them.
 */
package standin;

import com.velmeria.esales.connector.report.TimelineType;
import com.velmeria.esales.connector.time.Duration;
import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.esales.connector.time.TimePoint;
import com.velmeria.esales.order.LineSpec;
import com.velmeria.esales.order.OrderSpec;
import com.velmeria.util.string.ListCodec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;

class StandInReports {
  /** One bought line of a payment. */
  static class Sale {
    String product = "", variant = "", panel = "", phrase = "";
    int units = 1;
    double price, cost, currentPrice;
    EsalesStandIn.Event payment;

    double revenue() {
      return units * price;
    }
  }

  private final EsalesStandIn standIn;
  private final Map<String, String> args;
  private final TimeZone tz;
  private final long start, end;
  private final List<EsalesStandIn.Event> events = new ArrayList<>();
  private final List<Sale> sales = new ArrayList<>();
  private final Map<String, Map<String, String>> products = new LinkedHashMap<>();
  private final Predicate<Map<String, String>> filter;

  StandInReports(EsalesStandIn standIn, Map<String, String> args) throws EsalesStandIn.Refusal {
    this.standIn = standIn;
    this.args = args;
    tz = TimeZone.getTimeZone(args.getOrDefault("time_zone", "UTC"));
    TimeInterval interval = TimeInterval.parse(args.get("time_interval"));
    start = interval.start(tz).toMillis();
    end = interval.end(tz).toMillis();
    for (Map<String, String> p : standIn.items("products", "product")) {
      products.put(p.getOrDefault("product_key", ""), p);
    }
    Filter f = Filter.parse(args.get("filter"));
    filter = f::matches;
    for (EsalesStandIn.Event e : standIn.events) {
      if (e.market.equals(args.get("market")) && e.time >= start && e.time < end) {
        events.add(e);
        if (e.type.equals("payment")) {
          addSales(e);
        }
      }
    }
  }

  private void addSales(EsalesStandIn.Event e) {
    String order = e.args.getOrDefault("order", "");
    List<Sale> lines = new ArrayList<>();
    if (!order.isEmpty()) {
      for (LineSpec line : OrderSpec.parse(order).lines()) {
        Sale s = new Sale();
        switch (line.type()) {
          case TICKET:
            String[] t = ticket(line.key());
            s.panel = t[0];
            s.phrase = t[1];
            s.product = t[2];
            break;
          case VARIANT_WITH_PRODUCT:
            s.product = line.key().substring(0, line.key().indexOf(','));
            s.variant = line.key().substring(line.key().indexOf(',') + 1);
            break;
          case VARIANT:
            s.variant = line.key();
            break;
          default:
            s.product = line.key();
        }
        Map<String, String> a = line.annotations();
        s.units = Integer.parseInt(a.getOrDefault("quantity", "1"));
        s.price = Double.parseDouble(a.getOrDefault("selling_price", listPrice(s.product)));
        s.currentPrice = Double.parseDouble(a.getOrDefault("current_price", String.valueOf(s.price)));
        s.cost = Double.parseDouble(a.getOrDefault("cost", "0"));
        lines.add(s);
      }
    } else {
      ListCodec comma = new ListCodec(',');
      if (e.args.containsKey("skus")) {
        for (String sku : comma.decodeList(e.args.get("skus"))) {
          List<String> pv = new ListCodec(';').decodeList(sku);
          Sale s = new Sale();
          s.product = pv.get(0);
          s.variant = pv.size() > 1 ? pv.get(1) : "";
          lines.add(s);
        }
      } else if (!e.args.getOrDefault("product_keys", "").isEmpty()) {
        for (String key : comma.decodeList(e.args.get("product_keys"))) {
          Sale s = new Sale();
          s.product = key;
          lines.add(s);
        }
      }
      // An order value is shared evenly over the lines; without one, the list prices count.
      String value = e.args.get("order_value");
      for (Sale s : lines) {
        s.price = value != null ? Double.parseDouble(value) / lines.size() : Double.parseDouble(listPrice(s.product));
        s.currentPrice = s.price;
      }
    }
    for (Sale s : lines) {
      s.payment = e;
      sales.add(s);
    }
  }

  private String listPrice(String product) {
    Map<String, String> p = products.get(product);
    return p == null ? "0" : p.getOrDefault("price", "0");
  }

  String report(String type) throws Exception {
    StringBuilder r = new StringBuilder();
    switch (type) {
      case "ad_list": adList(r); break;
      case "ad_conversion": adConversion(r); break;
      case "ad_placement": adPlacement(r); break;
      case "ad_order_value": adOrderValue(r); break;
      case "panel_conversion": panelConversion(r); break;
      case "session_statistics": sessionStatistics(r); break;
      case "session_summary": sessionSummary(r); break;
      case "search_statistics": searchStatistics(r); break;
      case "product_sales_by_attribute": salesByAttribute(r); break;
      case "product_sales_by_time": salesByTime(r); break;
      case "product_top_sellers": topSellers(r); break;
      case "top_selling_searches": topSellingSearches(r); break;
      default: throw new EsalesStandIn.Refusal(404, "Unknown report: " + type);
    }
    // The report parsers look for function as a child of the answer's root element.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><function date=\"" + TimePoint.now() + "\" timezone=\""
        + tz.getID() + "\" status=\"success\"><report><time_interval>" + EsalesStandIn.escape(args.get("time_interval"))
        + "</time_interval>" + r + "</report></function></reply>";
  }

  private static void el(StringBuilder sb, String name, Object value) {
    sb.append('<').append(name).append('>').append(EsalesStandIn.escape(String.valueOf(value))).append("</").append(name).append('>');
  }

  private static double rate(double part, double whole) {
    return whole == 0 ? 0 : part / whole;
  }

  /** The ticket of a click, cart or payment event split into panel, phrase and item key. */
  private static String[] ticket(EsalesStandIn.Event e) {
    return ticket(e.args.getOrDefault("ticket", ""));
  }

  /** A ticket is panel:phrase:key; the phrase may hold colons, the panel and key do not. */
  private static String[] ticket(String t) {
    int first = t.indexOf(':'), last = t.lastIndexOf(':');
    return first == last ? new String[] {"", "", t} : new String[] {t.substring(0, first), t.substring(first + 1, last), t.substring(last + 1)};
  }

  private int count(String type, Predicate<EsalesStandIn.Event> which) {
    int n = 0;
    for (EsalesStandIn.Event e : events) {
      if (e.type.equals(type) && which.test(e)) {
        n++;
      }
    }
    return n;
  }

  private Set<String> sessions(String type, Predicate<EsalesStandIn.Event> which) {
    Set<String> s = new HashSet<>();
    for (EsalesStandIn.Event e : events) {
      if (e.type.equals(type) && which.test(e)) {
        s.add(e.session());
      }
    }
    return s;
  }

  private static boolean shows(EsalesStandIn.Event display, String item) {
    return List.of(display.args.getOrDefault("items", "").split(",")).contains(item);
  }

  private List<Map<String, String>> ads() {
    List<Map<String, String>> ads = new ArrayList<>();
    List<String> keys = args.containsKey("ad_keys") ? new ListCodec().decodeList(args.get("ad_keys")) : null;
    for (Map<String, String> ad : standIn.items("ads", "ad")) {
      if (keys == null || keys.contains(ad.get("ad_key"))) {
        ads.add(ad);
      }
    }
    return ads;
  }

  private static void ad(StringBuilder sb, Map<String, String> ad) {
    sb.append("<ad>");
    for (Map.Entry<String, String> a : ad.entrySet()) {
      el(sb, a.getKey(), a.getValue());
    }
    sb.append("</ad>");
  }

  /** Conversion among the sessions that clicked the ad (or, with negate, did not). */
  private double adConversion(String adKey, long from, long to, boolean negate) {
    Set<String> clicked = sessions("click", e -> ticket(e)[2].equals(adKey));
    Set<String> visits = new HashSet<>(), paid = new HashSet<>();
    for (EsalesStandIn.Event e : events) {
      if (e.time >= from && e.time < to && clicked.contains(e.session()) != negate) {
        visits.add(e.session());
        if (e.type.equals("payment")) {
          paid.add(e.session());
        }
      }
    }
    return rate(paid.size(), visits.size());
  }

  private void adList(StringBuilder r) {
    r.append("<sections>");
    for (Map<String, String> ad : ads()) {
      String key = ad.get("ad_key");
      if (args.containsKey("phrase") && !ad.toString().toLowerCase().contains(args.get("phrase").toLowerCase())) {
        continue;
      }
      r.append("<section>");
      ad(r, ad);
      el(r, "conversion", adConversion(key, start, end, false));
      el(r, "ctr", rate(count("click", e -> ticket(e)[2].equals(key)), count("display", e -> shows(e, key))));
      r.append("</section>");
    }
    r.append("</sections>");
  }

  /** Slot starts from the interval start, one resolution apart, and the interval end. */
  private List<Long> slots(Duration resolution) {
    List<Long> starts = new ArrayList<>();
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(start);
    while (cal.getTimeInMillis() < end && starts.size() < 1000) {
      starts.add(cal.getTimeInMillis());
      resolution.forward(cal);
    }
    starts.add(end);
    return starts;
  }

  private void adConversion(StringBuilder r) {
    Duration resolution = Duration.parse(args.get("resolution"));
    el(r, "resolution", resolution);
    r.append("<sections>");
    List<Long> slots = slots(resolution);
    for (Map<String, String> ad : ads()) {
      String key = ad.get("ad_key");
      r.append("<section>");
      ad(r, ad);
      el(r, "avg_cr_campaign", adConversion("", start, end, true));
      r.append("<timeline>");
      for (int i = 0; i + 1 < slots.size(); i++) {
        r.append("<slot start=\"").append(TimePoint.fromMillis(slots.get(i))).append("\">");
        el(r, "cr_w_ad", adConversion(key, slots.get(i), slots.get(i + 1), false));
        el(r, "cr_wo_ad", adConversion(key, slots.get(i), slots.get(i + 1), true));
        el(r, "cr_campaign", adConversion("", slots.get(i), slots.get(i + 1), true));
        r.append("</slot>");
      }
      r.append("</timeline></section>");
    }
    r.append("</sections>");
  }

  private void adPlacement(StringBuilder r) {
    r.append("<sections>");
    for (Map<String, String> ad : ads()) {
      String key = ad.get("ad_key");
      r.append("<section>");
      ad(r, ad);
      r.append("<placements>");
      Set<String> panels = new java.util.TreeSet<>();
      for (EsalesStandIn.Event e : events) {
        if (e.type.equals("display") && shows(e, key)) {
          panels.add(e.args.get("panel"));
        }
      }
      for (String panel : panels) {
        r.append("<placement>");
        el(r, "path", panel);
        el(r, "clicks", count("click", e -> ticket(e)[0].equals(panel) && ticket(e)[2].equals(key)));
        el(r, "displays", count("display", e -> panel.equals(e.args.get("panel")) && shows(e, key)));
        r.append("</placement>");
      }
      r.append("</placements></section>");
    }
    r.append("</sections>");
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private String slotOf(TimelineType type, long time) {
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(time);
    return String.valueOf(type.slot(cal));
  }

  private void adOrderValue(StringBuilder r) {
    TimelineType<?> type = TimelineType.parse(args.get("timeline_type"));
    el(r, "timeline_type", type);
    r.append("<sections>");
    for (Map<String, String> ad : ads()) {
      String key = ad.get("ad_key");
      Set<String> clicked = sessions("click", e -> ticket(e)[2].equals(key));
      r.append("<section>");
      ad(r, ad);
      r.append("<timeline>");
      for (Object slot : type.allAvailable()) {
        String name = String.valueOf(slot);
        double revenue = 0;
        Set<String> orders = new HashSet<>();
        for (Sale s : sales) {
          if (clicked.contains(s.payment.session()) && slotOf(type, s.payment.time).equals(name)) {
            revenue += s.revenue();
            orders.add(s.payment.session() + s.payment.time);
          }
        }
        r.append("<slot name=\"").append(EsalesStandIn.escape(name)).append("\">");
        el(r, "ctr", rate(count("click", e -> ticket(e)[2].equals(key) && slotOf(type, e.time).equals(name)),
            count("display", e -> shows(e, key) && slotOf(type, e.time).equals(name))));
        el(r, "aov", rate(revenue, orders.size()));
        r.append("</slot>");
      }
      r.append("</timeline></section>");
    }
    r.append("</sections>");
  }

  private void panelConversion(StringBuilder r) {
    String root = args.get("panel");
    Set<String> panels = new java.util.TreeSet<>();
    for (EsalesStandIn.Event e : events) {
      String p = e.type.equals("display") ? e.args.get("panel") : ticket(e)[0];
      if (p.equals(root) || p.startsWith(root + "/")) {
        panels.add(p);
      }
    }
    r.append("<sections>");
    for (String panel : panels) {
      int display = count("display", e -> panel.equals(e.args.get("panel")));
      int click = count("click", e -> ticket(e)[0].equals(panel));
      int cart = count("adding_to_cart", e -> ticket(e)[0].equals(panel));
      int payment = 0, units = 0;
      double revenue = 0;
      for (Sale s : sales) {
        if (s.panel.equals(panel)) {
          payment++;
          units += s.units;
          revenue += s.revenue();
        }
      }
      r.append("<section>");
      el(r, "path", panel);
      el(r, "display", display);
      el(r, "click", click);
      el(r, "adding_to_cart", cart);
      el(r, "payment", payment);
      el(r, "ctr", rate(click, display));
      el(r, "atr", rate(cart, display));
      el(r, "ptr", rate(payment, display));
      el(r, "revenue", revenue);
      el(r, "units", units);
      r.append("</section>");
    }
    r.append("</sections>");
  }

  private boolean isSearch(EsalesStandIn.Event display) {
    return display.args.containsKey("search_phrase");
  }

  private void sessionStatistics(StringBuilder r) {
    Duration resolution = Duration.parse(args.get("resolution"));
    el(r, "resolution", resolution);
    r.append("<timeline>");
    List<Long> slots = slots(resolution);
    for (int i = 0; i + 1 < slots.size(); i++) {
      long from = slots.get(i), to = slots.get(i + 1);
      Predicate<EsalesStandIn.Event> in = e -> e.time >= from && e.time < to;
      Set<String> visits = new HashSet<>();
      for (EsalesStandIn.Event e : events) {
        if (in.test(e)) {
          visits.add(e.session());
        }
      }
      Set<String> carts = sessions("adding_to_cart", in);
      carts.removeAll(sessions("payment", e -> true));
      int fromSearches = 0, fromRecommendations = 0;
      for (Sale s : sales) {
        if (in.test(s.payment) && !s.panel.isEmpty()) {
          if (s.phrase.isEmpty()) fromRecommendations++; else fromSearches++;
        }
      }
      r.append("<slot start=\"").append(TimePoint.fromMillis(from)).append("\">");
      el(r, "purchases", count("payment", in));
      el(r, "visits", visits.size());
      el(r, "purchases_from_recommendations", fromRecommendations);
      el(r, "recommendation_displays", count("display", e -> in.test(e) && !isSearch(e)));
      el(r, "searches", count("display", e -> in.test(e) && isSearch(e)));
      el(r, "recommendation_clicks", count("click", e -> in.test(e) && ticket(e)[1].isEmpty()));
      el(r, "abandoned_carts", carts.size());
      el(r, "purchases_from_searches", fromSearches);
      r.append("</slot>");
    }
    r.append("</timeline>");
  }

  /** Visits and orders of the sessions that pass; a bounce is a session with one event. */
  private void summary(StringBuilder r, String name, Set<String> visits, Set<String> orders) {
    Map<String, Integer> eventsPerSession = new TreeMap<>();
    for (EsalesStandIn.Event e : events) {
      if (visits.contains(e.session())) {
        eventsPerSession.merge(e.session(), 1, Integer::sum);
      }
    }
    int bounces = 0;
    for (int n : eventsPerSession.values()) {
      if (n == 1) bounces++;
    }
    r.append('<').append(name).append('>');
    el(r, "bounce_rate", rate(bounces, visits.size()));
    el(r, "visits", visits.size());
    el(r, "orders", orders.size());
    el(r, "conversion_rate", rate(orders.size(), visits.size()));
    r.append("</").append(name).append('>');
  }

  private void sessionSummary(StringBuilder r) {
    Set<String> site = new HashSet<>();
    for (EsalesStandIn.Event e : events) {
      site.add(e.session());
    }
    Set<String> searched = sessions("display", this::isSearch);
    Set<String> recommended = sessions("display", e -> !isSearch(e));
    Set<String> bySearch = new HashSet<>(), byRecommendation = new HashSet<>();
    for (Sale s : sales) {
      if (!s.panel.isEmpty()) {
        (s.phrase.isEmpty() ? byRecommendation : bySearch).add(s.payment.session());
      }
    }
    summary(r, "site", site, sessions("payment", e -> true));
    summary(r, "search", searched, bySearch);
    summary(r, "recommendation", recommended, byRecommendation);
  }

  private void searchStatistics(StringBuilder r) {
    Map<String, Integer> withHits = new TreeMap<>(), noHits = new TreeMap<>();
    Map<String, Set<String>> phraseSessions = new TreeMap<>();
    int searches = 0;
    for (EsalesStandIn.Event e : events) {
      if (e.type.equals("display") && isSearch(e)) {
        searches++;
        String phrase = e.args.get("search_phrase");
        ("0".equals(e.args.get("hits")) ? noHits : withHits).merge(phrase, 1, Integer::sum);
        phraseSessions.computeIfAbsent(phrase, p -> new HashSet<>()).add(e.session());
      }
    }
    searchCounts(r, "searches_with_hits", withHits, searches);
    searchCounts(r, "searches_with_no_hits", noHits, searches);
    Set<String> all = new HashSet<>();
    for (EsalesStandIn.Event e : events) {
      all.add(e.session());
    }
    Set<String> paid = sessions("payment", e -> true);
    double overall = rate(paid.size(), all.size());
    StringBuilder boost = new StringBuilder(), lower = new StringBuilder();
    int boostRank = 0, lowerRank = 0;
    for (Map.Entry<String, Set<String>> p : phraseSessions.entrySet()) {
      Set<String> converted = new HashSet<>(p.getValue());
      converted.retainAll(paid);
      double cr = rate(converted.size(), p.getValue().size());
      if (cr == overall) continue;
      StringBuilder sb = cr > overall ? boost : lower;
      sb.append("<search>");
      el(sb, "rank", cr > overall ? ++boostRank : ++lowerRank);
      el(sb, "phrase", p.getKey());
      el(sb, "count", withHits.getOrDefault(p.getKey(), 0) + noHits.getOrDefault(p.getKey(), 0));
      el(sb, "conversion_rate", cr);
      el(sb, "impact", cr - overall);
      sb.append("</search>");
    }
    r.append("<searches_that_boost_conversion><searches>").append(boost).append("</searches></searches_that_boost_conversion>");
    r.append("<searches_that_lower_conversion><searches>").append(lower).append("</searches></searches_that_lower_conversion>");
  }

  private static void searchCounts(StringBuilder r, String name, Map<String, Integer> counts, int searches) {
    int total = 0;
    for (int n : counts.values()) total += n;
    List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
    sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
    r.append('<').append(name).append('>');
    el(r, "total_rate", rate(total, searches));
    r.append("<searches>");
    int rank = 0;
    for (Map.Entry<String, Integer> c : sorted) {
      r.append("<search>");
      el(r, "rank", ++rank);
      el(r, "phrase", c.getKey());
      el(r, "count", c.getValue());
      el(r, "search_rate", rate(c.getValue(), searches));
      r.append("</search>");
    }
    r.append("</searches></").append(name).append('>');
  }

  /** Discount, units, abandoned units, revenue and margin of the sales that pass the filter. */
  private void figures(StringBuilder r, Predicate<Sale> which, Predicate<EsalesStandIn.Event> carts) {
    double discount = 0, revenue = 0, margin = 0;
    int units = 0;
    Set<String> bought = new HashSet<>();
    for (Sale s : sales) {
      if (which.test(s) && filter.test(products.getOrDefault(s.product, Map.of()))) {
        discount += (s.currentPrice - s.price) * s.units;
        revenue += s.revenue();
        margin += (s.price - s.cost) * s.units;
        units += s.units;
        bought.add(s.payment.session() + "|" + s.product);
      }
    }
    int abandoned = 0;
    for (EsalesStandIn.Event e : events) {
      String product = e.args.getOrDefault("product_key", ticket(e)[2]);
      if (e.type.contains("adding_to_cart") && carts.test(e) && !bought.contains(e.session() + "|" + product)
          && filter.test(products.getOrDefault(product, Map.of()))) {
        abandoned++;
      }
    }
    el(r, "discount", discount);
    el(r, "purchased_units", units);
    el(r, "abandoned_units", abandoned);
    el(r, "revenue", revenue);
    el(r, "margin", margin);
  }

  private String cartProduct(EsalesStandIn.Event e) {
    return e.args.getOrDefault("product_key", ticket(e)[2]);
  }

  private void salesByAttribute(StringBuilder r) {
    String attribute = args.getOrDefault("attribute", "product_key");
    Set<String> values = new java.util.TreeSet<>();
    for (Sale s : sales) {
      values.add(products.getOrDefault(s.product, Map.of()).getOrDefault(attribute, ""));
    }
    r.append("<sections>");
    for (String value : values) {
      r.append("<section>");
      el(r, "name", value);
      figures(r, s -> products.getOrDefault(s.product, Map.of()).getOrDefault(attribute, "").equals(value),
          e -> products.getOrDefault(cartProduct(e), Map.of()).getOrDefault(attribute, "").equals(value));
      r.append("</section>");
    }
    r.append("</sections>");
  }

  private void salesByTime(StringBuilder r) {
    TimelineType<?> type = TimelineType.parse(args.get("timeline_type"));
    el(r, "timeline_type", type);
    r.append("<timeline>");
    for (Object slot : type.allAvailable()) {
      String name = String.valueOf(slot);
      r.append("<slot name=\"").append(EsalesStandIn.escape(name)).append("\">");
      figures(r, s -> slotOf(type, s.payment.time).equals(name), e -> slotOf(type, e.time).equals(name));
      r.append("</slot>");
    }
    r.append("</timeline>");
  }

  private void topSellers(StringBuilder r) {
    Map<String, Double> revenue = new TreeMap<>();
    Map<String, Integer> units = new TreeMap<>();
    for (Sale s : sales) {
      if (filter.test(products.getOrDefault(s.product, Map.of()))) {
        revenue.merge(s.product, s.revenue(), Double::sum);
        units.merge(s.product, s.units, Integer::sum);
      }
    }
    List<String> keys = new ArrayList<>(revenue.keySet());
    Comparator<String> order = "purchased_units".equals(args.get("sort_by"))
        ? Comparator.comparing(units::get) : Comparator.comparing(revenue::get);
    keys.sort(order.reversed());
    int first = Integer.parseInt(args.getOrDefault("window_first", "1"));
    int last = Integer.parseInt(args.getOrDefault("window_last", "10"));
    el(r, "window_first", first);
    el(r, "window_last", last);
    r.append("<sections>");
    for (int rank = first; rank <= last && rank <= keys.size(); rank++) {
      String key = keys.get(rank - 1);
      r.append("<section>");
      el(r, "rank", rank);
      el(r, "product_key", key);
      figures(r, s -> s.product.equals(key), e -> cartProduct(e).equals(key));
      r.append("</section>");
    }
    r.append("</sections>");
  }

  private void topSellingSearches(StringBuilder r) {
    Map<String, Integer> units = new TreeMap<>();
    for (Sale s : sales) {
      if (!s.phrase.isEmpty() && filter.test(products.getOrDefault(s.product, Map.of()))) {
        units.merge(s.phrase, s.units, Integer::sum);
      }
    }
    List<Map.Entry<String, Integer>> sorted = new ArrayList<>(units.entrySet());
    sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
    int first = Integer.parseInt(args.getOrDefault("window_first", "1"));
    int last = Integer.parseInt(args.getOrDefault("window_last", "10"));
    el(r, "window_first", first);
    el(r, "window_last", last);
    r.append("<sections>");
    for (int rank = first; rank <= last && rank <= sorted.size(); rank++) {
      r.append("<section>");
      el(r, "rank", rank);
      el(r, "phrase", sorted.get(rank - 1).getKey());
      el(r, "purchased_units", sorted.get(rank - 1).getValue());
      r.append("</section>");
    }
    r.append("</sections>");
  }
}
