/*
 * Fetches eSales reports for one market and time interval. Each public report method starts from a
 * fresh argument map holding the interval, the time zone ID, the locale and the market, then adds
 * its own arguments. It asks the protocol for the report's path, reads the returned stream as XML
 * and hands it to that report type's parse method together with this reporter's time zone. Any
 * IOException, FormatException or SourceException is rethrown as a ReportException with the cause
 * kept. The time zone and locale can be changed between calls, and each report uses the values
 * current when it is requested.
 */
package com.velmeria.esales.connector;

import com.velmeria.esales.connector.report.AdConversionReport;
import com.velmeria.esales.connector.report.AdList;
import com.velmeria.esales.connector.report.AdOrderValueReport;
import com.velmeria.esales.connector.report.AdPlacementReport;
import com.velmeria.esales.connector.report.PanelConversionReport;
import com.velmeria.esales.connector.report.ProductSalesByAttributeReport;
import com.velmeria.esales.connector.report.ProductSalesByTimeReport;
import com.velmeria.esales.connector.report.ProductTopSellersReport;
import com.velmeria.esales.connector.report.ReportException;
import com.velmeria.esales.connector.report.SearchStatisticsReport;
import com.velmeria.esales.connector.report.SessionStatisticsReport;
import com.velmeria.esales.connector.report.SessionSummaryReport;
import com.velmeria.esales.connector.report.TimelineType;
import com.velmeria.esales.connector.report.TopSellingSearchesReport;
import com.velmeria.esales.connector.time.Duration;
import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.util.string.ListCodec;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.SourceException;
import com.velmeria.util.xml.XmlScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The utility for retrieving reports.
 */
public class Reporter {

    /**
     * Used for every report request, one retrieveReport call per public report method.
     */
    private final Protocol protocol;
    private final String market;
    /**
     * Sent as time_interval with every report, and cannot be changed after construction.
     */
    private final TimeInterval invl;

    /**
     * Mutable through the setters. It is sent as its ID and also passed to every report parser, so
     * the request and the parsing use the same zone.
     */
    private TimeZone timeZone;
    private Locale locale;
    
    /**
     * Constructs a report interface that retrieves reports from the given eSales
     * instance with a time interval limitation.
     * @param protocol the protocol to use for eSales instance communication
     * @param market the eSales market
     * @param invl the time interval for reports
     */
    Reporter(Protocol protocol, String market, TimeInterval invl) {
        // The checks run in the order protocol, interval, market, so when several arguments are
        // null the message names the first of these; nothing is stored until all pass.
        if (protocol == null)
            throw new IllegalArgumentException("Protocol cannot be null.");

        if (invl == null)
            throw new IllegalArgumentException("Time interval cannot be null.");
        
        if (market == null)
            throw new IllegalArgumentException("Market cannot be null.");
        
        this.protocol = protocol;
        this.market = market;
        this.invl = invl;
        
        // The JVM defaults are read once here; later changes to the JVM defaults do not reach an
        // existing reporter, only setTimeZone and setLocale do.
        this.timeZone = TimeZone.getDefault();
        this.locale = Locale.getDefault();
    }
    
    /**
     * A new map is built on every call, so arguments added by one report method never carry over
     * to the next, and the current time zone and locale are read at call time.
     */
    private ArgMap argMapForReports() {
        ArgMap args = new ArgMap();
        
        args.put("time_interval", invl);
        // Only the zone's ID string is sent, not the TimeZone object.
        args.put("time_zone", timeZone.getID());
        args.put("locale", locale);
        args.put("market", market);

        return args;
    }
    
    /**
     * Null is rejected, so timeZone stays non-null for argMapForReports and the parsers; the new
     * zone applies from the next report call.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (timeZone == null)
            throw new IllegalArgumentException("Time zone may not be null.");
        this.timeZone = timeZone;
    }

    /**
     * Null is rejected, so the locale put into every argument map is never null.
     */
    public void setLocale(Locale locale) {
        if (locale == null)
            throw new IllegalArgumentException("Locale may not be null.");
        this.locale = locale;
    }
    
    /**
     * Both parameters are optional; a null phrase or sortBy is left out of the request rather than
     * sent empty.
     */
    public AdList adList(String phrase, String sortBy) throws ReportException {
        ArgMap args = argMapForReports();

        if (phrase != null) args.put("phrase", phrase);
        if (locale != null) args.put("locale", locale);
        if (sortBy != null) args.put("sort_by", sortBy);
        
        // try-with-resources closes the response stream once parsing returns or fails, so parsing
        // must finish inside this block.
        try (InputStream rsp = protocol.retrieveReport("/ad_list", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return AdList.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            // The original exception is kept as the cause; callers only see ReportException (or
            // IllegalArgumentException from argument checks).
            throw new ReportException("Cannot get ad list.", e);
        }
    }
    
    /**
     * Both arguments are checked before any request is made: adKeys must be non-null and
     * non-empty, and resolution must be non-null.
     */
    public AdConversionReport adConversion(List<String> adKeys, Duration resolution) throws ReportException {
        if (adKeys == null || adKeys.isEmpty())
            throw new IllegalArgumentException("Illegal value for argument adKeys.");
        if (resolution == null) 
            throw new IllegalArgumentException("Missing value for argument resolution.");

        ArgMap args = argMapForReports();

        // The whole key list is encoded into a single string value by ListCodec, not sent as
        // separate arguments.
        args.put("ad_keys", new ListCodec().encodeList(adKeys));
        args.put("resolution", resolution);

        try (InputStream rsp = protocol.retrieveReport("/ad_conversion", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return AdConversionReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get ad conversion report.", e);
        }
    }
    
    /**
     * adKeys must be non-null and non-empty; this report adds no other argument than the encoded
     * keys.
     */
    public AdPlacementReport adPlacement(List<String> adKeys) throws ReportException {
        if (adKeys == null || adKeys.isEmpty())
            throw new IllegalArgumentException("Illegal value for argument adKeys.");

        ArgMap args = argMapForReports();

        args.put("ad_keys", new ListCodec().encodeList(adKeys));
        
        try (InputStream rsp = protocol.retrieveReport("/ad_placement", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return AdPlacementReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get ad placement report.", e);
        }
    }
    
    /**
     * adKeys must be non-null and non-empty and timelineType non-null; both are checked before the
     * argument map is built.
     */
    public AdOrderValueReport adOrderValue(List<String> adKeys, TimelineType<?> timelineType) throws ReportException {
        if (adKeys == null || adKeys.isEmpty())
            throw new IllegalArgumentException("Illegal value for argument adKeys.");
        if (timelineType == null)
            throw new IllegalArgumentException("Missing argument timeLineType.");

        ArgMap args = argMapForReports();

        args.put("ad_keys", new ListCodec().encodeList(adKeys));
        args.put("timeline_type", timelineType);

        try (InputStream rsp = protocol.retrieveReport("/ad_order_value", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return AdOrderValueReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get ad order value report.", e);
        }
    }
    
    /**
     * A null or empty panel path is rejected before any request; the path is sent as the panel
     * argument.
     */
    public PanelConversionReport panelConversion(String panelPath) throws ReportException {
        if (panelPath == null || panelPath.isEmpty())
            throw new IllegalArgumentException("Illegal value for argument panelPath.");

        ArgMap args = argMapForReports();

        args.put("panel", panelPath);

        try (InputStream rsp = protocol.retrieveReport("/panel_conversion", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return PanelConversionReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get panel conversion report.", e);
        }
    }
    
    /**
     * resolution is required and is the only argument added to the common ones.
     */
    public SessionStatisticsReport sessionStatistics(Duration resolution) throws ReportException {
        if (resolution == null)
            throw new IllegalArgumentException("Missing argument resolution.");

        ArgMap args = argMapForReports();

        args.put("resolution", resolution);
        
        try (InputStream rsp = protocol.retrieveReport("/session_statistics", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return SessionStatisticsReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get session statistics report.", e);
        }
    }
    
    /**
     * Uses only the common arguments: interval, time zone, locale and market.
     */
    public SessionSummaryReport sessionSummary() throws ReportException {
        ArgMap args = argMapForReports();

        try (InputStream rsp = protocol.retrieveReport("/session_summary", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return SessionSummaryReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get session summary report.", e);
        }
    }
    
    /**
     * Like sessionSummary, this report takes no arguments beyond the common ones.
     */
    public SearchStatisticsReport searchStatistics() throws ReportException {
        ArgMap args = argMapForReports();

        try (InputStream rsp = protocol.retrieveReport("/search_statistics", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return SearchStatisticsReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get search statistics report.", e);
        }
    }
    
    /**
     * Delegates with facets set to null, which leaves the facets argument out of the request.
     */
    public ProductSalesByAttributeReport productSalesByAttribute(String attribute, Filter filter, String sortBy) throws ReportException {
        return productSalesByAttribute(attribute, filter, null, sortBy);
    }
    
    /**
     * All four parameters are optional; each null one is simply omitted from the request.
     */
    public ProductSalesByAttributeReport productSalesByAttribute(String attribute, Filter filter,
            Facets facets, String sortBy) throws ReportException 
    {
        ArgMap args = argMapForReports();

        if (attribute != null) args.put("attribute", attribute);
        if (filter != null) args.put("filter", filter);
        if (facets != null) args.put("facets", facets);
        if (sortBy != null) args.put("sort_by", sortBy);
        
        try (InputStream rsp = protocol.retrieveReport("/product_sales_by_attribute", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return ProductSalesByAttributeReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get product sales by attribute report.", e);
        }
    }
    
    public ProductSalesByTimeReport productSalesByTime(TimelineType<?> timelineType,
            Filter filter) throws ReportException 
    {
        return productSalesByTime(timelineType, filter, null);
    }
    
    public ProductSalesByTimeReport productSalesByTime(TimelineType<?> timelineType,
            Filter filter, Facets facets) throws ReportException 
    {
        // The map is built before the null check, but the check still throws before any request is
        // sent.
        ArgMap args = argMapForReports();

        if (timelineType == null)
            throw new IllegalArgumentException("timelineType can not be null.");
        args.put("timeline_type", timelineType);
        
        // filter and facets are optional and omitted when null; timeline_type is always sent.
        if (filter != null) args.put("filter", filter);
        if (facets != null) args.put("facets", facets);
        
        try (InputStream rsp = protocol.retrieveReport("/product_sales_by_time", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return ProductSalesByTimeReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get product sales by time report.", e);
        }
    }
    
    /**
     * Delegates with facets set to null, so no facets argument is sent.
     */
    public ProductTopSellersReport productTopSellers(Filter filter, String sortBy,
            int windowFirst, int windowLast) throws ReportException 
    {
        return productTopSellers(filter, null, sortBy, windowFirst, windowLast);
    }
    
    public ProductTopSellersReport productTopSellers(Filter filter, Facets facets, String sortBy,
            int windowFirst, int windowLast) throws ReportException 
    {
        // filter, facets and sortBy are omitted when null, while both window bounds are always
        // sent.
        ArgMap args = argMapForReports();

        if (filter != null) args.put("filter", filter);
        if (facets != null) args.put("facets", facets);
        if (sortBy != null) args.put("sort_by", sortBy);
        // The window bounds are passed as given with no range or ordering check here; for example
        // 0 and 9 are sent unchanged.
        args.put("window_first", windowFirst);
        args.put("window_last", windowLast);
        
        try (InputStream rsp = protocol.retrieveReport("/product_top_sellers", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return ProductTopSellersReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get product top sellers report.", e);
        }
    }

    /**
     * Delegates with facets set to null, so only filter and the window bounds are added.
     */
    public TopSellingSearchesReport topSellingSearches(Filter filter,
            int windowFirst, int windowLast) throws ReportException 
    {
        return topSellingSearches(filter, null, windowFirst, windowLast);
    }

    public TopSellingSearchesReport topSellingSearches(Filter filter, Facets facets,
            int windowFirst, int windowLast) throws ReportException 
    {
        // filter and facets are omitted when null; the window bounds are always sent and are not
        // checked here.
        ArgMap args = argMapForReports();

        if (filter != null) args.put("filter", filter);
        if (facets != null) args.put("facets", facets);
        args.put("window_first", windowFirst);
        args.put("window_last", windowLast);
        
        try (InputStream rsp = protocol.retrieveReport("/top_selling_searches", args)) {
            XmlScanner scanner = new XmlScanner(rsp);
            return TopSellingSearchesReport.parse(scanner, timeZone);
            
        } catch (IOException | FormatException | SourceException e) {
            throw new ReportException("Cannot get report for top selling searches.", e);
        }
    }
}
