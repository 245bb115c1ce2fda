/*
 * Reads a search statistics report from XML into a report object with unmodifiable lists and
 * writes it back out as a spreadsheet. parse walks function/report and reads the time interval. It
 * hands the two count sections to parseSearchCounts and the two conversion sections to
 * parseSearchConversion; parseSearchCounts bundles its total rate and rows in a SearchCountList so
 * one call yields both. The constructor rejects null parts and wraps each list. exportToExcel
 * writes the sections in the order hits, no hits, boost, lower: each has a title row, a
 * column-title row, one row per search and a blank separator row.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * tz, timeInterval(), isoDateTimeFormat() and checkElem are not declared in this class and come
 * through Report.
 */
public class SearchStatisticsReport extends Report {

  /**
   * Overall rate for the hits section, read from its total_rate element; the export shows it
   * beside the section title.
   */
  private final Rate searchesWithHitsRate;
  /**
   * One entry per search element, in document order; the constructor stores it as an unmodifiable
   * view.
   */
  private final List<SearchCount> searchesWithHits;

  private final Rate searchesWithNoHitsRate;
  private final List<SearchCount> searchesWithNoHits;

  /**
   * Rows of the searches_that_boost_conversion section, each with a conversion rate and an impact.
   */
  private final List<SearchConversion> searchesThatBoost;

  private final List<SearchConversion> searchesThatLower;

  /**
   * Parses a search statistics report.
   * 
   * @param scanner scanner where the report is read from
   * @param tz the time zone used for the report's time points
   * @return a {@link SearchStatisticsReport}
   * @throws FormatException if the report does not have the expected format
   * @throws SourceException from the scanner
   */
  public static SearchStatisticsReport parse(XmlScanner scanner, TimeZone tz)
      throws FormatException, SourceException {

    // The whole document is read into a tree before any element checks run.
    XmlTree root = XmlTree.parse(scanner);
    // Each checkElem call names the children that the next firstChild lookup relies on, so the
    // path root/function/report is checked level by level before it is walked.
    checkElem(root, "function");
    checkElem(root.firstChild("function"), "report");

    XmlTree report = root.firstChild("function").firstChild("report");
    // All five sections read below are named here; the interval text goes to TimeInterval.parse as
    // it stands.
    checkElem(report, "time_interval", "searches_with_hits", "searches_with_no_hits",
        "searches_that_boost_conversion", "searches_that_lower_conversion");


    TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());
    XmlTree searchesWithHits = report.firstChild("searches_with_hits");
    XmlTree searchesWithNoHits = report.firstChild("searches_with_no_hits");
    XmlTree searchesThatBoost = report.firstChild("searches_that_boost_conversion");
    XmlTree searchesThatLower = report.firstChild("searches_that_lower_conversion");

    // The hits and no-hits sections share one layout (total_rate plus searches), so both go
    // through the same helper; the two conversion sections likewise share theirs.
    SearchCountList searchesWithHitsList = parseSearchCounts(searchesWithHits);
    SearchCountList searchesWithNoHitsList = parseSearchCounts(searchesWithNoHits);
    List<SearchConversion> searchesThatBoostList = parseSearchConversion(searchesThatBoost);
    List<SearchConversion> searchesThatLowerList = parseSearchConversion(searchesThatLower);

    // The time zone is only passed on; nothing in this parse converts times with it.
    return new SearchStatisticsReport(root, invl, searchesWithHitsList.totalRate,
        searchesWithHitsList.searches, searchesWithNoHitsList.totalRate,
        searchesWithNoHitsList.searches, searchesThatBoostList, searchesThatLowerList, tz);
  }

  /**
   * Reads one count section: total_rate as a double and each search child as rank, phrase, count
   * and search_rate. Malformed numbers raise NumberFormatException from parseInt or parseDouble.
   * Example: a search with rank 1, phrase shoes, count 40 and search_rate 0.25 becomes
   * SearchCount(shoes, 40, Rate(0.25), 1).
   */
  private static SearchCountList parseSearchCounts(XmlTree searchesXml) {
    checkElem(searchesXml, "total_rate", "searches");

    double totalRate =
        Double.parseDouble(searchesXml.firstChild("total_rate").characters());

    // Entries keep document order; rank is stored as read, not recomputed from position.
    List<SearchCount> searches = new ArrayList<SearchCount>();
    for (XmlTree search : searchesXml.firstChild("searches").children()) {

      // Only search elements may sit under searches; any other name fails the whole report instead
      // of being skipped.
      if (!search.name().equals("search")) {
        throw new FormatException("Unknown element in XML: " + search.name());
      }
      checkElem(search, "rank", "phrase", "count", "search_rate");

      int rank = Integer.parseInt(search.firstChild("rank").characters());
      String phrase = search.firstChild("phrase").characters();
      int count = Integer.parseInt(search.firstChild("count").characters());
      double searchRate =
          Double.parseDouble(search.firstChild("search_rate").characters());

      searches.add(new SearchCount(phrase, count, new Rate(searchRate), rank));
    }
    return new SearchCountList(new Rate(totalRate), searches);
  }

  /**
   * Same walk as parseSearchCounts but without a total rate; each search also carries
   * conversion_rate and impact, both wrapped as Rate. An empty searches element gives an empty
   * list.
   */
  private static List<SearchConversion> parseSearchConversion(XmlTree searchesXml) {
    checkElem(searchesXml, "searches");

    List<SearchConversion> searches = new ArrayList<SearchConversion>();
    for (XmlTree search : searchesXml.firstChild("searches").children()) {

      if (!search.name().equals("search")) {
        throw new FormatException("Unknown element in XML: " + search.name());
      }
      checkElem(search, "rank", "phrase", "count", "conversion_rate", "impact");
      int rank = Integer.parseInt(search.firstChild("rank").characters());
      String phrase = search.firstChild("phrase").characters();
      int count = Integer.parseInt(search.firstChild("count").characters());
      double convRate =
          Double.parseDouble(search.firstChild("conversion_rate").characters());
      // Double.parseDouble accepts the text NaN, so impact can hold NaN; the export writes such
      // values as blank cells.
      double impact = Double.parseDouble(search.firstChild("impact").characters());

      searches.add(new SearchConversion(phrase, count, new Rate(convRate), new Rate(impact),
          rank));
    }
    return searches;
  }


  /**
   * Public, so a report can also be built without parsing; asXml is passed to Report as given.
   */
  public SearchStatisticsReport(XmlTree asXml, TimeInterval interval, Rate searchesWithHitsRate,
      List<SearchCount> searchesWithHits, Rate searchesWithNoHitsRate,
      List<SearchCount> searchesWithNoHits, List<SearchConversion> searchesThatBoost,
      List<SearchConversion> searchesThatLower, TimeZone tz) {
    // Java requires the super call first, so Report has already taken interval, XML and tz before
    // the null checks below run.
    super(interval, asXml, tz);

    if (searchesWithHitsRate == null)
      throw new IllegalArgumentException("Argument searchesWithHitsRate can not be null");
    if (searchesWithHits == null)
      throw new IllegalArgumentException("Argument searchesWithHits can not be null");
    if (searchesWithNoHitsRate == null)
      throw new IllegalArgumentException("Argument searchesWithNoHitsRate can not be null");
    if (searchesWithNoHits == null)
      throw new IllegalArgumentException("Argument searchesWithNoHits can not be null");
    if (searchesThatBoost == null)
      throw new IllegalArgumentException("Argument searchesThatBoost can not be null");
    if (searchesThatLower == null)
      throw new IllegalArgumentException("Argument searchesThatLower can not be null");

    this.searchesWithHitsRate = searchesWithHitsRate;
    // unmodifiableList wraps rather than copies: the getters' lists reject writes but still
    // reflect later changes to the list the caller passed in.
    this.searchesWithHits = Collections.unmodifiableList(searchesWithHits);
    this.searchesWithNoHitsRate = searchesWithNoHitsRate;
    this.searchesWithNoHits = Collections.unmodifiableList(searchesWithNoHits);
    this.searchesThatBoost = Collections.unmodifiableList(searchesThatBoost);
    this.searchesThatLower = Collections.unmodifiableList(searchesThatLower);
  }

  /**
   * Returns a list of search phrases which resulted in one or more hits.
   * 
   * @return an unmodifiable list of {@link SearchCount}
   */
  public List<SearchCount> searchesWithHits() {
    return searchesWithHits;
  }

  /**
   * Returns the total search rate for all search phrases which resulted in one or more hits in the result.
   *
   * @return a {@link Rate}
   */
  public Rate searchesWithHitsTotalRate() {
    return searchesWithHitsRate;
  }

  /**
   * Returns a list of search phrases which resulted in no hits in the result.
   * 
   * @return an unmodifiable list of {@link SearchCount}
   */
  public List<SearchCount> searchesWithNoHits() {
    return searchesWithNoHits;
  }

  /**
   * Returns the total search rate for queries resulting in no hits in the result.
   *
   * @return {@link Rate}
   */
  public Rate searchesWithNoHitsTotalRate() {
    return searchesWithNoHitsRate;
  }

  /**
   * Return a list of search phrases which boost conversion.
   * 
   * @return an unmodifiable list of {@link SearchConversion}
   */
  public List<SearchConversion> searchesThatBoostConversion() {
    return searchesThatBoost;
  }

  /**
   * Return a list of search phrases which lower conversion.
   * 
   * @return an unmodifiable list of {@link SearchConversion}
   */
  public List<SearchConversion> searchesThatLowerConversion() {
    return searchesThatLower;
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

    // The format comes from Report; the interval's start and end are converted with this report's
    // tz to epoch millis before formatting.
    DateFormat df = isoDateTimeFormat();
    ExcelWriter w = new ExcelWriter(file);

    // Layout is a title row, an interval row, a blank row, then four sections separated by blank
    // rows; cell moves along the current row and nextRow starts the next one.
    w.cell("Search Statistics").nextRow();

    w.cell("Time interval")
        .cell(df.format(timeInterval().start(tz).toMillis()))
        .cell(df.format(timeInterval().end(tz).toMillis()))
        .nextRow();

    w.nextRow();

    w.cell("Searches with Hits")
        .cell("Total search rate")
        .cell(searchesWithHitsRate)
        .nextRow();

    // These column titles must match the cell order in the loop below; changing one means changing
    // the other.
    w.cell("Rank").cell("Phrase").cell("Count").cell("Search rate")
        .nextRow();

    for (SearchCount sc : searchesWithHits) {
      w.cell(sc.rank()).cell(sc.phrase()).cell(sc.count()).cell(sc.searchRate()).nextRow();
    }

    w.nextRow();

    w.cell("Searches with No Hits")
        .cell("Total search rate")
        .cell(searchesWithNoHitsRate)
        .nextRow();
    w.cell("Rank").cell("Phrase").cell("Count").cell("Search rate")
        .nextRow();

    for (SearchCount sc : searchesWithNoHits) {
      w.cell(sc.rank()).cell(sc.phrase()).cell(sc.count()).cell(sc.searchRate()).nextRow();
    }

    w.nextRow();

    w.cell("Searches that Boost Conversion").nextRow();

    w.cell("Rank").cell("Phrase").cell("Count").cell("Conversion rate").cell("Impact")
        .nextRow();

    for (SearchConversion sc : searchesThatBoost) {

      // A NaN impact is written as an empty string; any other impact goes out as the text from
      // perMille(2), while the conversion rate goes out as a Rate.
      String impact = Double.isNaN(sc.impact().value()) ? "" : sc.impact().perMille(2);
      w.cell(sc.rank()).cell(sc.phrase()).cell(sc.count()).cell(sc.conversionRate()).cell(impact)
          .nextRow();
    }

    w.nextRow();

    w.cell("Searches that Lower Conversion").nextRow();

    w.cell("Rank").cell("Phrase").cell("Count").cell("Conversion rate").cell("Impact")
        .nextRow();

    // Mirrors the boost loop, including the blank cell for a NaN impact.
    for (SearchConversion sc : searchesThatLower) {

      String impact = Double.isNaN(sc.impact().value()) ? "" : sc.impact().perMille(2);
      w.cell(sc.rank()).cell(sc.phrase()).cell(sc.count()).cell(sc.conversionRate()).cell(impact)
          .nextRow();
    }

    // flush comes before close so buffered rows reach the file.
    w.flush();
    w.close();
  }

  /**
   * One row of a count section; phrase and searchRate must be non-null, while count and rank
   * accept any int, including zero or negatives.
   */
  public static class SearchCount {
    private final String phrase;
    private final int count;
    private final Rate searchRate;
    private final int rank;

    /**
     * The phrase is assigned before searchRate is checked, but the exception aborts construction,
     * so a half-set object is never returned.
     */
    public SearchCount(String phrase, int count, Rate searchRate, int rank) {
      if (phrase == null)
        throw new IllegalArgumentException("The phrase can not be null.");
      this.phrase = phrase;
      this.count = count;
      if (searchRate == null)
        throw new IllegalArgumentException("The searchRate can not be null.");
      this.searchRate = searchRate;

      this.rank = rank;
    }

    /**
     * Returns the search phrase.
     * 
     * @return {@link String}
     */
    public String phrase() {
      return phrase;
    }

    /**
     * Returns the count for the search phrase.
     * 
     * @return an integer
     */
    public int count() {
      return count;
    }

    /**
     * Returns the search rate of the search phrase.
     *
     * @return a {@link Rate}
     */
    public Rate searchRate() {
      return searchRate;
    }

    /**
     * Returns the rank of the search phrase.
     * 
     * @return an integer
     */
    public int rank() {
      return rank;
    }

  }

  /**
   * One row of a conversion section; conversionRate and impact must be non-null Rate objects,
   * though impact may hold NaN.
   */
  public static class SearchConversion {
    private final String phrase;
    private final int count;
    private final Rate conversionRate;
    private final Rate impact;
    private final int rank;

    public SearchConversion(String phrase, int count, Rate conversionRate, Rate impact, int rank) {
      if (phrase == null)
        throw new IllegalArgumentException("The phrase can not be null.");
      this.phrase = phrase;

      if (conversionRate == null)
        throw new IllegalArgumentException("The conversionRate can not be null.");
      this.conversionRate = conversionRate;
      if (impact == null)
        throw new IllegalArgumentException("The impact can not be null.");
      this.impact = impact;

      this.count = count;
      this.rank = rank;
    }

    /**
     * Returns the search phrase.
     * 
     * @return {@link String}
     */
    public String phrase() {
      return phrase;
    }

    /**
     * Returns the count for the search phrase.
     * 
     * @return an integer
     */
    public int count() {
      return count;
    }

    /**
     * Returns the conversion rate for the search phrase.
     *
     * @return a {@link Rate}
     */
    public Rate conversionRate() {
      return conversionRate;
    }

    /**
     * Returns the impact of the search phrase on conversion.
     *
     * @return a {@link Rate}
     */
    public Rate impact() {
      return impact;
    }

    /**
     * Returns the rank of the search phrase.
     * 
     * @return an integer
     */
    public int rank() {
      return rank;
    }
  }

  /**
   * Pairs a section's total rate with its rows so that parseSearchCounts can return both; only
   * total is null-checked, and parseSearchCounts passes in a list it has just built.
   */
  private static class SearchCountList {
    final Rate totalRate;
    final List<SearchCount> searches;

    SearchCountList(Rate total, List<SearchCount> searches) {
      if (total == null)
        throw new IllegalArgumentException("Total can not be null.");

      this.totalRate = total;
      this.searches = searches;
    }
  }

}
