/*
 * Reads per-ad timelines of click-through rate and average order value from an XML tree and can
 * write them to a spreadsheet. parse reads the timeline type and report interval, then for each
 * section builds the Ad and turns the slot elements into paired entries in a ctr timeline and an
 * aov timeline through addToTimeline. A slot's end is the next slot's start, and the last slot
 * ends at the interval's end. Start attributes are optional here: a missing one is recorded as -1,
 * and exportToExcel then labels that slot by its position instead of by its time.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.esales.connector.time.TimePoint;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.SourceException;
import com.velmeria.util.xml.XmlScanner;
import com.velmeria.util.xml.XmlTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * For each time slot and Ads: Average order value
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
 *         <timeline_type>[timeline_type]</timeline_type>
 *         <time_interval>[iso interval]</time_interval>
 *         <sections>
 *             <section>
 *                 <ad>
 *                     <ad_key>[String]</ad_key>
 *                     <[String]>[String]</[String]>
 *                          ...
 *                 </ad>
 *                 <timeline>
 *                     <slot start="[ISO 8601]" name="[String]">
 *                         <ctr>[double string]</ctr>
 *                         <aov>[double string]</aov>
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
public class AdOrderValueReport extends Report {

    /**
     * Both timelines are filled together, one entry per slot element, so index i refers to the
     * same slot in each.
     */
    public static class Section {

        private final Ad ad;
        private final Timeline<Rate> ctrs;
        private final Timeline<Double> aovs;

        public Section(Ad ad, Timeline<Rate> ctrs, Timeline<Double> aovs) {
            if (ad == null) {
                throw new IllegalArgumentException("Ad can not be null");
            }
            this.ad = ad;

            if (ctrs == null) {
                throw new IllegalArgumentException("Click through rates can not be null" );
            }
            this.ctrs = ctrs;

            if (aovs == null) {
                throw new IllegalArgumentException( "Average order values can not be null" );
            }
            this.aovs = aovs;
        }

        public Ad ad() {
            return ad;
        }

        public Timeline<Rate> ctrs() {
            return ctrs;
        }

        public Timeline<Double> aovs() {
            return aovs;
        }

    }

    private final List<Section> sections;
    /**
     * Parsed from timeline_type; in this file it is only stored, returned and written to the
     * export header.
     */
    private final TimelineType<?> timelineType;


    public static AdOrderValueReport parse( XmlScanner scanner, TimeZone tz ) throws FormatException, SourceException {
        XmlTree scanned = XmlTree.parse(scanner);

        checkElem(scanned, "function");
        checkElem(scanned.firstChild("function"), "report");
        XmlTree report = scanned.firstChild("function").firstChild("report");
        checkElem(report, "timeline_type", "time_interval", "sections");

        TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());
        TimelineType<?> timelineType = TimelineType.parse(report.firstChild("timeline_type").characters());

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
            for( XmlTree attr : adElem.children() ) {
                String name = attr.name();
                if( ! name.equals("ad_key")) {
                    String value = attr.characters();
                    ad.addAttribute(name, value);
                }
            }

            // Adds all time slots in the timeline
            XmlTree timeline = sectionElem.firstChild("timeline");
            Timeline<Rate> ctrs = new Timeline<Rate>();
            Timeline<Double> aovs = new Timeline<Double>();

            // A look-ahead loop in which each slot's end is taken from the following element's
            // start. With starts of 10:00, none and 12:00 and an interval ending at 13:00, the
            // slots become 10:00 to -1, -1 to 12:00 and 12:00 to 13:00. This happens because a
            // missing start yields -1 both as that slot's start and as the previous slot's end.
            Iterator<XmlTree> itr =  timeline.children().iterator();
            if( itr.hasNext() ) {
                XmlTree slot = itr.next();
                while( itr.hasNext() ) {
                    XmlTree next = itr.next();
                    if (!slot.name().equals("slot")) {
                        throw new FormatException("Unknown element in XML: " + slot.name());
                    }
                    String nextStart = next.attributes().get("start");
                    long end = nextStart == null ? -1 : TimePoint.parse(nextStart, tz).toMillis();
                    addToTimeline(ctrs, aovs, slot, end, tz);
                    slot = next;
                }
                if( ! slot.name().equals("slot") ) {
                    throw new FormatException("Unknown element in XML: " + slot.name());
                }
                // The last slot ends at the report interval's end, even when its own start is
                // missing.
                long end = invl.end(tz).toMillis();
                addToTimeline(ctrs, aovs, slot, end, tz);
            }

            Section section = new Section( ad, ctrs, aovs );
            sections.add(section);

        }

        return new AdOrderValueReport( scanned, sections, invl, timelineType, tz);

    }

    /**
     * Adds one slot element to both timelines with the same start, end and name. A missing name
     * becomes the empty string and a missing start becomes -1.
     */
    private static void addToTimeline(Timeline<Rate> ctrs, Timeline<Double> aovs, XmlTree slot, long end, TimeZone tz) {

        String slotName = slot.attributes().get("name");
        if( slotName == null ) {
            slotName = "";
        }

        String startAttr = slot.attributes().get("start");
        long start = startAttr == null ? -1 : TimePoint.parse(startAttr, tz).toMillis();

        // Average order value:
        double aov = Double.parseDouble(slot.firstChild("aov").characters()) ;
        // The primitive aov is boxed into a Double for the timeline.
        aovs.add(new TimeSlot<Double>(start, end, slotName, aov));

        // CTR
        Rate ctr = new Rate( Double.parseDouble(slot.firstChild("ctr").characters()) );
        ctrs.add(new TimeSlot<Rate>(start, end, slotName, ctr));

    }

    /**
     * super runs first as Java requires; after that, null sections or timelineType are rejected
     * and sections is wrapped in a read-only view.
     */
    public AdOrderValueReport(XmlTree asXml, List<Section> sections, TimeInterval interval, TimelineType<?> timelineType, TimeZone tz) {

        super(interval, asXml, tz);

        if( sections == null ) {
            throw new IllegalArgumentException("Argument sections can not be null");
        }

        if( timelineType == null ) {
            throw new IllegalArgumentException( "Argument timelineType can not be null" );
        }

        this.sections = Collections.unmodifiableList(sections);
        this.timelineType = timelineType;
    }

    public TimelineType<?> timelineType() { return timelineType; }

    public List<Section> sections() {
        return sections;
    }

    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        DateFormat df = isoDateTimeFormat();
        // Always prints two decimals, so 12.5 prints as "12.50" and 3.456 as "3.46".
        DecimalFormat nf = new DecimalFormat("0.00");
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        ExcelWriter w = new ExcelWriter(file);

        w.cell("Order Value for Ads").nextRow();
        w.cell("Timeline type").cell(timelineType).nextRow();
        w.cell("Time interval")
                .cell(df.format(timeInterval().start(tz).toMillis()))
                .cell(df.format(timeInterval().end(tz).toMillis())  )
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
            w.cell( "Time slot" ).cell( "CTR" ).cell( "Average Order Value" ).nextRow();

            // The row count comes from the aov timeline, and ctrs is read at the same index,
            // relying on parse adding to both timelines for every slot.
            for( int i = 0; i < s.aovs().size(); i++ ) {

                long start = s.aovs.get(i).slotStartTime();
                Double aov = s.aovs().get(i).value();
                // A null value is written as an empty cell instead of being formatted.
                String formattedAov = aov == null ? "" : nf.format(aov);

                String name = s.aovs.get(i).toString();

                // Unnamed slots are labelled by start time, or by position when there is none
                if ( name.isEmpty() ) {
                    // Positions are one-based, so the third slot without a start is labelled "3".
                    name = start < 0 ? String.valueOf(i + 1) : df.format(new Date(start));
                }

                w
                        .cell(name)
                        .cell( s.ctrs.get(i).value() )
                        .cell( formattedAov )
                        .nextRow();
            }

            w.nextRow();
        }

        w.flush();
        w.close();

    }

}
