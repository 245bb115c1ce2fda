/*
 * Reads an ad conversion report from an XML tree into one Section per ad, and can write the report
 * out as a spreadsheet. Each Section holds the ad, the campaign's average conversion rate and
 * three parallel timelines of conversion rates. parse walks function/report, reads the resolution
 * and the report interval, then for each section builds the Ad and turns the slot elements into
 * time slots through addToTimelines. A section's three timelines each receive one entry per slot
 * element, in document order, so index i names the same period in all of them, and exportToExcel
 * depends on this. The scanned tree, interval and time zone are handed to the Report base class.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Conversion rate for a set of ads
 *
 * <p/>
 *
 * XML format:
 *
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <function date="[ISO 8601]" timezone="[Id]" status="success">
 *     <report>
 *         <resolution>[iso duration]</resolution>
 *         <time_interval>[iso interval]</time_interval>
 *         <sections>
 *             <section>
 *                 <ad>
 *                     <ad_key>[String]</ad_key>
 *                     <[String]>[String]</[String]>
 *                          ...
 *                 </ad>
 *                 <avg_cr_campaign>[double string]</avg_cr_campaign>
 *                 <timeline>
 *                     <slot start="[ISO 8601]">
 *                         <cr_w_ad>[double string]</cr_w_ad>
 *                         <cr_wo_ad>[double string]</cr_wo_ad>
 *                         <cr_campaign>[Double string]</cr_campaign>
 *                     </slot>
 *                     ...
 *                 </timeline>
 *             </section>
 *             ...
 *         </sections>
 *     </report>
 * </function>
 * }
 * </pre>
 *
 *
 */
public class AdConversionReport extends Report {

    /**
     * Immutable once built; the constructor rejects null for every argument, so the accessors
     * never return null.
     */
    public static class Section {

        private final Ad ad;

        private final Timeline<Rate> crWithAd;
        private final Timeline<Rate> crWithoutAd;
        private final Timeline<Rate> crCampaign;
        private final Rate avgCrCampaign;

        public Section(Ad ad, Rate avgCrCampaign, Timeline<Rate> crWithAd, Timeline<Rate> crWithoutAd, Timeline<Rate> crCampaign) {
            if (ad == null) {
                throw new IllegalArgumentException("Ad can not be null");
            }
            this.ad = ad;
            if (avgCrCampaign == null) {
                throw new IllegalArgumentException("The avgCrCampaign can not be null");
            }
            this.avgCrCampaign = avgCrCampaign;
            if (crWithAd == null) {
                throw new IllegalArgumentException("The crWithAd timeline can not be null");
            }
            this.crWithAd = crWithAd;
            if (crWithoutAd == null) {
                throw new IllegalArgumentException("The crWithoutAd timeline can not be null");
            }
            this.crWithoutAd = crWithoutAd;
            if (crCampaign == null) {
                throw new IllegalArgumentException("The crCampaign timeline can not be null");
            }
            this.crCampaign = crCampaign;
        }

        public Ad ad() {
            return ad;
        }

        public Rate averageCampaignConversionRate() {
            return avgCrCampaign;
        }

        public Timeline<Rate> conversionRateWithAd() {
            return crWithAd;
        }

        public Timeline<Rate> conversionRateWithoutAd() {
            return crWithoutAd;
        }

        public Timeline<Rate> conversionRateForCampaign() {
            return crCampaign;
        }

    }

    private final List<Section> sections;
    private final Duration resolution;


    /**
     * Builds the report from the scanner's XML and interprets slot start times in tz. Any element
     * under sections other than section raises FormatException, and a malformed number surfaces as
     * NumberFormatException from Double.parseDouble.
     */
    public static AdConversionReport parse( XmlScanner scanner, TimeZone tz ) throws FormatException, SourceException {

        XmlTree scanned = XmlTree.parse(scanner);

        checkElem(scanned, "function");
        checkElem(scanned.firstChild("function"), "report");
        XmlTree report = scanned.firstChild("function").firstChild("report");
        checkElem(report, "resolution", "time_interval", "sections");

        Duration res = Duration.parse(report.firstChild("resolution").characters());
        TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());

        List<Section> sections = new ArrayList<Section>();
        for( XmlTree sectionElem : report.firstChild("sections").children() ) {

            if (!sectionElem.name().equals("section")) {
                throw new FormatException("Unknown element in XML: " + sectionElem.name());
            }

            checkElem(sectionElem, "ad", "timeline");

            // Adds ad with all attributes
            XmlTree adElem = sectionElem.firstChild("ad");
            checkElem(adElem, "ad_key");
            String adKey = adElem.firstChild("ad_key").characters();
            Ad ad = new Ad(adKey);
            // Every child other than ad_key becomes an attribute under its element name, so a
            // repeated element name keeps only the last value.
            for( XmlTree attr : adElem.children() ) {
                String name = attr.name();
                if( ! name.equals("ad_key")) {
                    String value = attr.characters();
                    ad.addAttribute(name, value);
                }
            }

            // Adds all time slots in the timeline
            XmlTree avgCrCampaignElem = sectionElem.firstChild("avg_cr_campaign");
            // This is the average campaign rate for the whole section, kept separate from the
            // per-slot cr_campaign values.
            Rate avgCrCampaign = new Rate( Double.parseDouble(avgCrCampaignElem.characters()) );
            XmlTree timeline = sectionElem.firstChild("timeline");
            Timeline<Rate> crWithAd = new Timeline<Rate>();
            Timeline<Rate> crWithoutAd = new Timeline<Rate>();
            Timeline<Rate> crCampaign = new Timeline<Rate>();

            // Slots carry only a start time, so the loop keeps one element of look-ahead: each
            // slot ends where the next one starts, and the last ends at the report interval's end.
            // For example, starts of 00:00, 01:00 and 02:00 with an interval ending at 03:00 give
            // slots 00:00–01:00, 01:00–02:00 and 02:00–03:00. An empty timeline leaves all three
            // timelines empty.
            Iterator<XmlTree> itr =  timeline.children().iterator();
            if( itr.hasNext() ) {
                XmlTree slot = itr.next();
                while( itr.hasNext() ) {
                    XmlTree next = itr.next();
                    if (!slot.name().equals("slot")) {
                        throw new FormatException("Unknown element in XML: " + slot.name());
                    }
                    checkAttr(slot, "start");
                    // The following element's start time becomes the current slot's end.
                    long end = TimePoint.parse(next.attributes().get("start"), tz).toMillis();
                    addToTimelines( crWithAd, crWithoutAd, crCampaign, slot, end, tz);
                    slot = next;
                }
                if( ! slot.name().equals("slot") ) {
                    throw new FormatException("Unknown element in XML: " + slot.name());
                }
                checkAttr(slot, "start");
                // The last slot has no successor, so its end comes from the report's time
                // interval.
                long end = invl.end(tz).toMillis();
                addToTimelines( crWithAd, crWithoutAd, crCampaign, slot, end, tz);
            }

            Section section = new Section( ad, avgCrCampaign, crWithAd, crWithoutAd, crCampaign);
            sections.add(section);

        }

        // The whole scanned tree, not just the report element, is handed on together with the
        // parsed interval and time zone.
        return new AdConversionReport( scanned, sections, invl, res, tz);

    }

    /**
     * Appends one TimeSlot to each of the three timelines for a single slot element, all sharing
     * the same start, end and name. The start is parsed from the slot's start attribute in tz, and
     * a missing name attribute becomes the empty string.
     */
    private static void addToTimelines(Timeline<Rate> crWithAd, Timeline<Rate> crWithoutAd, Timeline<Rate> crCampaign,
                                       XmlTree slot, long end,
                                       TimeZone tz) {
        String slotName = slot.attributes().get("name");
        if( slotName == null ) {
            slotName = "";
        }

        long start = TimePoint.parse(slot.attributes().get("start"), tz).toMillis();

        // Conversion rate with ad:
        Rate wAd = new Rate( Double.parseDouble( slot.firstChild("cr_w_ad").characters()) );
        // If a later value fails to parse, the exception leaves parse, so the partly filled
        // timelines are dropped along with the section.
        crWithAd.add(new TimeSlot<Rate>(start, end, slotName, wAd));

        // Conversion rate without ad:
        Rate woAd = new Rate( Double.parseDouble( slot.firstChild("cr_wo_ad").characters()) );
        crWithoutAd.add(new TimeSlot<>(start, end, slotName, woAd));

        // Conversion rate for campaign:
        Rate campaign = new Rate( Double.parseDouble( slot.firstChild("cr_campaign").characters()) );
        crCampaign.add(new TimeSlot<>(start, end, slotName, campaign));
    }

    /**
     * super must run first, so the base class receives the interval, tree and time zone before
     * sections and resolution are checked.
     */
    public AdConversionReport(XmlTree asXml, List<Section> sections, TimeInterval interval, Duration resolution, TimeZone tz) {

        super(interval, asXml, tz);

        if( sections == null ) {
            throw new IllegalArgumentException("Argument sections can not be null");
        }

        if( resolution == null ) {
            throw new IllegalArgumentException( "Argument resolution can not be null" );
        }

        // A read-only view, so callers of sections() cannot change the list; the view still
        // reflects any later change to the list that was passed in.
        this.sections = Collections.unmodifiableList(sections);
        this.resolution = resolution;
    }


    public Duration resolution() {
        return resolution;
    }


    public List<Section> sections() {
        return sections;
    }


    /**
     * Writes a header block (title, resolution, interval start and end), then for each section the
     * ad key, its attributes in name order and a table with one row per slot. Blank rows separate
     * the blocks, and the file is flushed before it is closed.
     */
    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        // isoDateTimeFormat comes from the base class; DateFormat.format also accepts the
        // millisecond longs passed below as Number values.
        DateFormat df = isoDateTimeFormat();

        ExcelWriter w = new ExcelWriter(file);

        w.cell("Conversion Rate for Ads").nextRow();
        w.cell("Resolution").cell(resolution).nextRow();
        w.cell("Time interval")
                .cell(df.format(timeInterval().start(tz).toMillis()))
                .cell(df.format(timeInterval().end(tz).toMillis()))
                .nextRow();

        for( Section s : sections ) {
            w.nextRow();

            w.cell("Ad").nextRow();
            w.cell("ad_key").cell(s.ad.key()).nextRow();
            for( Ad.Attribute a : s.ad.attributes() ) {
                w.cell( a.name() ).cell( a.value() ).nextRow();
            }

            w.nextRow();

            w.cell("Timeline").nextRow();
            w.cell( "Time slot" ).cell( "CR with ad" ).cell( "CR without ad" ).cell( "CR for campaign" ).nextRow();

            // The loop is bounded by the campaign timeline but reads all three timelines at the
            // same index, relying on parse giving them equal length. The slot column shows the
            // start time taken from the with-ad timeline.
            for( int i = 0; i < s.crCampaign.size(); i++ ) {
                w
                        .cell( df.format( new Date( s.crWithAd.get(i).slotStartTime() )))
                        .cell( s.crWithAd.get(i).value()  )
                        .cell( s.crWithoutAd.get(i).value() )
                        .cell( s.crCampaign.get(i).value() )
                        .nextRow();
            }

            w.nextRow();
        }

        w.flush();
        w.close();

    }

}
