/*
 * Parses a session statistics report into a timeline of per-slot counters and exports it as a
 * spreadsheet with one row per slot. parse checks function/report, reads the resolution and
 * interval, then walks the timeline children one step behind. That way each slot's end time is the
 * next slot's start, and the final slot ends at the interval end. addToTimeline turns one slot
 * element into a TimeSlot that holds a fresh SessionStatistics. The constructor keeps the timeline
 * object as given, and exportToExcel iterates it in the timeline's own order.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.Duration;
import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.esales.connector.time.TimePoint;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.SourceException;
import com.velmeria.util.xml.XmlScanner;
import com.velmeria.util.xml.XmlTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class SessionStatisticsReport extends Report {

  /**
   * Stored as passed, not copied; timeline() hands out this same object.
   */
  private final Timeline<SessionStatistics> timeline;
  /**
   * Slot length as given in the XML; it is stored and shown in the export but never used to
   * compute slot ends.
   */
  private final Duration resolution;

  /**
   * Parses a session statistics report.
   * 
   * @param scanner scanner where the report is read from
   * @param tz the time zone used for the report's time points
   * @return a {@link SessionStatisticsReport}
   * @throws FormatException if the report does not have the expected format
   * @throws SourceException from the scanner
   */
  public static SessionStatisticsReport parse(XmlScanner scanner, TimeZone tz)
      throws FormatException, SourceException {

    XmlTree root = XmlTree.parse(scanner);
    checkElem(root, "function");
    checkElem(root.firstChild("function"), "report");

    XmlTree report = root.firstChild("function").firstChild("report");
    checkElem(report, "resolution", "time_interval", "timeline");

    // The interval is read before the timeline because the last slot's end time comes from it.
    Duration res = Duration.parse(report.firstChild("resolution").characters());
    TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());
    XmlTree timelineElem = report.firstChild("timeline");

    Timeline<SessionStatistics> timeline = new Timeline<SessionStatistics>();

    Iterator<XmlTree> itr = timelineElem.children().iterator();

    // Each slot ends where the next one starts; the last slot ends with the report interval.
    if (itr.hasNext()) {
      // slot holds the element still waiting for its end time, while next supplies that end time.
      XmlTree slot = itr.next();

      while (itr.hasNext()) {
        XmlTree next = itr.next();
        // Each slot's name is checked only just before it is added; the look-ahead element is
        // checked on the following step or after the loop.
        if (!slot.name().equals("slot")) {
          throw new FormatException("Unknown element in XML: " + slot.name());
        }
        checkAttr(slot, "start");
        // The end time is next's start attribute parsed in tz. Example: slots starting at 00:00,
        // 01:00 and 02:00 in an interval ending at 03:00 give 00:00–01:00, 01:00–02:00 and
        // 02:00–03:00.
        long end =
            TimePoint.parse(next.attributes().get("start"), tz).toMillis();
        addToTimeline(timeline, slot, end, tz);
        slot = next;
      }

      // The loop leaves the last element unadded, including when there is only one child; it gets
      // the same checks here before being closed with the interval end.
      if (!slot.name().equals("slot")) {
        throw new FormatException("Unknown element in XML: " + slot.name());
      }
      checkAttr(slot, "start");
      long end =
          invl.end(tz).toMillis();
      addToTimeline(timeline, slot, end, tz);
    }

    // With no timeline children the report is still built, with an empty timeline.
    return new SessionStatisticsReport(root, timeline, invl, res, tz);
  }

  /**
   * Builds one TimeSlot from a slot element. All eight counter children are named to checkElem,
   * the optional name attribute defaults to the empty string, and start is parsed from the start
   * attribute in tz. Counter text must be a whole number, or Long.valueOf throws
   * NumberFormatException.
   */
  private static void addToTimeline(Timeline<SessionStatistics> timeline, XmlTree slot,
      long end, TimeZone tz) {
    checkElem(slot, "purchases", "visits", "purchases_from_recommendations",
        "recommendation_displays", "searches", "recommendation_clicks",
        "abandoned_carts", "purchases_from_searches");


    String slotName = slot.attributes().get("name");
    // A missing name attribute becomes an empty string, so TimeSlot always receives a non-null
    // label.
    if (slotName == null)
      slotName = "";
    long start = TimePoint.parse(slot.attributes().get("start"), tz).toMillis();

    // A fresh instance per slot, so each adder call raises its counter from zero to exactly the
    // parsed value.
    SessionStatistics stats = new SessionStatistics();
    stats.addToPurchases(Long.valueOf(slot.firstChild("purchases").characters()));
    stats.addToVisits(Long.valueOf(slot.firstChild("visits").characters()));
    stats.addToPurchasesFromRecommendations(
        Long.valueOf(slot.firstChild("purchases_from_recommendations").characters()));
    stats.addToRecommendationDisplays(
        Long.valueOf(slot.firstChild("recommendation_displays").characters()));
    stats.addToSearches(Long.valueOf(slot.firstChild("searches").characters()));
    stats
        .addToRecommendationClicks(
            Long.valueOf(slot.firstChild("recommendation_clicks").characters()));
    stats.addToAbandonedCarts(Long.valueOf(slot.firstChild("abandoned_carts").characters()));
    stats.addToPurchasesFromSearches(
        Long.valueOf(slot.firstChild("purchases_from_searches").characters()));

    timeline.add(new TimeSlot<SessionStatistics>(start, end, slotName, stats));
  }

  /**
   * Public, so a report can be built without parsing; asXml goes to Report as given.
   */
  public SessionStatisticsReport(XmlTree asXml, Timeline<SessionStatistics> timeline,
      TimeInterval interval, Duration resolution, TimeZone tz) {

    super(interval, asXml, tz);

    if (timeline == null)
      throw new IllegalArgumentException("Argument timeline can not be null");
    if (resolution == null)
      throw new IllegalArgumentException("Argument resolution can not be null");

    this.timeline = timeline;
    this.resolution = resolution;
  }

  /**
   * Returns the resolution (time length of slices) of the session statistics report.
   * 
   * @return the {@link Duration} resolution
   */
  public Duration resolution() {
    return resolution;
  }

  /**
   * Returns the session statistics timeline data.
   * 
   * @return the session statistics {@link Timeline}
   */
  public Timeline<SessionStatistics> timeline() {
    return timeline;
  }

  /**
   * Exports the report to an Excel file.
   * 
   * @param file the file where the report will be written
   * @throws FileNotFoundException if the file exists but is a directory rather than a regular file,
   *         does not exist but cannot be created, or cannot be opened for any other reason
   */
  @Override
  public void exportToExcel(File file) throws FileNotFoundException {
    // Slot rows format each slot's start millis with df; the slot end time is not written.
    DateFormat df = isoDateTimeFormat();
    ExcelWriter w = new ExcelWriter(file);

    w.cell("Session Statistics").nextRow();

    // Report settings

    w.cell("Resolution").cell(resolution).nextRow();

    w.cell("Time interval")
        .cell(df.format(timeInterval().start(tz).toMillis()))
        .cell(df.format(timeInterval().end(tz).toMillis()))
        .nextRow();

    w.nextRow();

    w.cell("Time slot")
        .cell("Visits").cell("Purchases")
        .cell("Searches").cell("Purchases from Searches")
        .cell("Recommendation displays").cell("Recommendation clicks")
        .cell("Purchases from recommendations").cell("Abandoned carts")
        .nextRow();

    // The value cells must follow the header row's column order, which differs from
    // SessionStatistics' field order.
    for (TimeSlot<SessionStatistics> s : timeline) {
      SessionStatistics stats = s.value();
      w.cell(df.format(new Date(s.slotStartTime())))
          .cell(stats.visits()).cell(stats.purchases())
          .cell(stats.searches()).cell(stats.purchasesFromSearches())
          .cell(stats.recommendationDisplays()).cell(stats.recommendationClicks())
          .cell(stats.purchasesFromRecommendations()).cell(stats.abandonedCarts());
      w.nextRow();
    }

    // flush comes before close so buffered rows reach the file.
    w.flush();
    w.close();
  }
}
