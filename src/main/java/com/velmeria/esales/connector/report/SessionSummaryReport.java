/*
 * Parses a session summary report with three Summary blocks, for the whole site, for search and
 * for recommendation, and exports them as a table. parse checks function/report, reads the
 * interval and passes each block to parseSummary. parseSummary reads the optional bounce rate, the
 * visits, the orders and the conversion rate. The constructor rejects any null block, and
 * exportToExcel writes one row per block under a shared header row.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.SourceException;
import com.velmeria.util.xml.XmlScanner;
import com.velmeria.util.xml.XmlTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.TimeZone;

public class SessionSummaryReport extends Report {

  /**
   * Site-wide figures; site, search and recommendation share the Summary shape and the same
   * parser.
   */
  private final Summary site;
  private final Summary search;
  private final Summary recommendation;

  /**
   * Parses a session summary report.
   *
   * @param scanner scanner where the report is read from
   * @param tz the time zone used for the report's time points
   * @return a {@link SessionSummaryReport}
   * @throws FormatException if the report does not have the expected format
   * @throws SourceException from the scanner
   */
  public static SessionSummaryReport parse(XmlScanner scanner, TimeZone tz)
      throws FormatException, SourceException {

    XmlTree root = XmlTree.parse(scanner);
    checkElem(root, "function");
    checkElem(root.firstChild("function"), "report");

    XmlTree report = root.firstChild("function").firstChild("report");
    checkElem(report, "time_interval", "site", "search", "recommendation");

    TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());

    Summary site = parseSummary(report.firstChild("site"));
    Summary search = parseSummary(report.firstChild("search"));
    Summary recommendation = parseSummary(report.firstChild("recommendation"));

    return new SessionSummaryReport(root, invl, site, search, recommendation, tz);
  }

  /**
   * Only visits and orders are named to checkElem; bounce_rate and conversion_rate are looked up
   * directly. A missing bounce_rate yields a NaN Rate, and counts must be whole numbers or
   * Long.valueOf throws NumberFormatException.
   */
  private static Summary parseSummary(XmlTree summary) {
    checkElem(summary, "visits", "orders");

    XmlTree bounceRateElem = summary.firstChild("bounce_rate");

    // bounce rate is optional; a missing element means NaN.
    Rate bounceRate = bounceRateElem == null ? Rate.NaN() :
        new Rate(Double.parseDouble(bounceRateElem.characters()));

    // Long.valueOf returns a boxed Long that is unboxed into the primitive local.
    long visits = Long.valueOf(summary.firstChild("visits").characters());
    long orders = Long.valueOf(summary.firstChild("orders").characters());
    XmlTree conversionRateElem = summary.firstChild("conversion_rate");
    Rate conversionRate = new Rate(Double.parseDouble(conversionRateElem.characters()));

    // Arguments go in the order bounce rate, visits, orders, conversion rate, matching the
    // four-argument Summary constructor.
    return new Summary(bounceRate, visits, orders, conversionRate);
  }

  /**
   * Public, so a report can be built without parsing; asXml goes to Report as given.
   */
  public SessionSummaryReport(XmlTree asXml, TimeInterval interval, Summary site, Summary search,
      Summary recommendation, TimeZone tz) {
    super(interval, asXml, tz);

    if (site == null) {
      throw new IllegalArgumentException("Argument site can not be null");
    }
    if (search == null) {
      throw new IllegalArgumentException("Argument search can not be null");
    }
    if (recommendation == null) {
      throw new IllegalArgumentException("Argument recommendation can not be null");
    }

    this.site = site;
    this.search = search;
    this.recommendation = recommendation;
  }

  /**
   * Returns the session summary for the site in its totality.
   *
   * @return the {@link Summary}
   */
  public Summary site() {
    return site;
  }

  /**
   * Returns the session summary for the sessions related to search.
   *
   * @return the {@link Summary}
   */
  public Summary search() {
    return search;
  }

  /**
   * Returns the session summary for the sessions related to recommendation.
   *
   * @return the {@link Summary}
   */
  public Summary recommendation() {
    return recommendation;
  }

  /**
   * Exports the report to an Excel file.
   *
   * @param file the file where the report will be written
   * @throws FileNotFoundException if the file exists but is a directory rather than a regular file,
   *                               does not exist but cannot be created, or cannot be opened for any other reason
   */
  @Override
  public void exportToExcel(File file) throws FileNotFoundException {
    // df is used only for the interval row; rates and counts go to the writer as their own types.
    DateFormat df = isoDateTimeFormat();
    ExcelWriter w = new ExcelWriter(file);

    w.cell("Session Summary").nextRow();

    w.cell("Time interval")
        .cell(df.format(timeInterval().start(tz).toMillis()))
        .cell(df.format(timeInterval().end(tz).toMillis()))
        .nextRow();

    w.nextRow();

    // This header order must match the cell order in the three data rows below.
    w.cell("Summary")
        .cell("Bounce Rate")
        .cell("Visits")
        .cell("Orders")
        .cell("Conversion Rate")
        .nextRow();

    // A bounce rate missing from the XML reaches this cell as the NaN Rate; how it appears depends
    // on ExcelWriter.
    w.cell("Site")
        .cell(site.bounceRate())
        .cell(site.visits())
        .cell(site.orders())
        .cell(site.conversionRate())
        .nextRow();
    w.cell("Search")
        .cell(search.bounceRate())
        .cell(search.visits())
        .cell(search.orders())
        .cell(search.conversionRate())
        .nextRow();
    w.cell("Recommendations")
        .cell(recommendation.bounceRate())
        .cell(recommendation.visits())
        .cell(recommendation.orders())
        .cell(recommendation.conversionRate())
        .nextRow();

    w.flush();
    w.close();
  }
}
