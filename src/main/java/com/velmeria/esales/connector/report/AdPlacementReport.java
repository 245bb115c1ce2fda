/*
 * Parses an ad placement report from XML into one section per ad, and can export it as a
 * semicolon-separated sheet through ExcelWriter. Each section pairs an ad's key and attributes
 * with its placements. parse walks function, report, then time_interval and sections, and builds
 * an Ad and a list of Placement objects for every section element. It then hands the root tree,
 * the sections and the interval to the constructor. The tree and time zone are kept through
 * Report, and exportToExcel writes the sections in list order.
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

public class AdPlacementReport extends Report {

    /**
     * Read-only view over the list given to the constructor; the view is not a copy, so later
     * changes the caller makes to that list still show through.
     */
    private final List<Section> sections;

    public static AdPlacementReport parse(XmlScanner scanner, TimeZone tz) throws FormatException, SourceException {
        XmlTree root = XmlTree.parse(scanner);
        checkElem(root, "function");
        checkElem(root.firstChild("function"), "report");
        XmlTree report = root.firstChild("function").firstChild("report");
        checkElem(report, "time_interval", "sections");
        TimeInterval interval = TimeInterval.parse(report.firstChild("time_interval").characters());

        List<Section> sections = new ArrayList<Section>();
        // Every child of sections must be named section; any other name aborts the whole parse
        // with FormatException, so no partial report is returned.
        for (XmlTree sectionElem : report.firstChild("sections").children()) {
            if (!sectionElem.name().equals("section")) {
                throw new FormatException("Unknown element in XML: " + sectionElem.name());
            }
            checkElem(sectionElem, "ad", "placements");

            XmlTree adElem = sectionElem.firstChild("ad");
            checkElem(adElem, "ad_key");
            String adKey = adElem.firstChild("ad_key").characters();
            Ad ad = new Ad(adKey);
            // Every child of ad except ad_key becomes an attribute in document order, so the key
            // is not repeated among the attribute rows written by exportToExcel.
            for (XmlTree attr : adElem.children()) {
                String name = attr.name();
                if (!name.equals("ad_key")) {
                    String value = attr.characters();
                    ad.addAttribute(name, value);
                }
            }

            XmlTree placementsElem = sectionElem.firstChild("placements");
            List<Placement> placements = new ArrayList<Placement>();
            // Unlike sections, children of placements are not checked by name; each one is read as
            // a placement with path, clicks and displays, and Integer.parseInt throws
            // NumberFormatException for a count that is not a whole number.
            for (XmlTree placementElem : placementsElem.children()) {
                checkElem(placementElem, "path", "clicks", "displays");
                String path = placementElem.firstChild("path").characters();
                int clicks = Integer.parseInt(placementElem.firstChild("clicks").characters());
                int displays = Integer.parseInt(placementElem.firstChild("displays").characters());
                placements.add(new Placement(path, clicks, displays));
            }
            Section section = new Section(ad, placements);
            sections.add(section);
        }

        return new AdPlacementReport(root, sections, interval, tz);
    }


    /**
     * Rejects a null sections list with IllegalArgumentException, after the superclass constructor
     * has already received the interval, tree and zone.
     */
    public AdPlacementReport(XmlTree asXml, List<Section> sections, TimeInterval interval, TimeZone tz) {
        super(interval, asXml, tz);
        if (sections == null) {
            throw new IllegalArgumentException("Argument sections can not be null");
        }
        this.sections = Collections.unmodifiableList(sections);
    }

    public List<Section> sections() {
        return sections;
    }

    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        DateFormat df = isoDateTimeFormat();
        ExcelWriter w = new ExcelWriter(file);
        w.cell("Placements for Ads").nextRow();
        // The interval's start and end are resolved in the report's time zone tz before
        // formatting, so the same report can show different clock times for different zones.
        w.cell("Time interval").cell(df.format(timeInterval().start(tz).toMillis())).cell(df.format(timeInterval().end(tz).toMillis())).nextRow();

        // Each section opens with an empty row, then an Ad block (the ad_key row followed by one
        // name/value row per attribute), then an empty row. A Placements block follows, with a
        // header row and one row per placement, and the section closes with another empty row.
        for (Section s : sections) {
            w.nextRow();
            w.cell("Ad").nextRow();
            w.cell("ad_key").cell(s.ad.key()).nextRow();
            for (Ad.Attribute attribute : s.ad.attributes()) {
                w.cell(attribute.name()).cell(attribute.value()).nextRow();
            }
            w.nextRow();
            w.cell("Placements").nextRow();
            w.cell("Path").cell("Clicks").cell("Displays").cell("CTR").nextRow();
            for (Placement placement : s.placements()) {
                // placement.ctr() has static type Rate, so the Rate overload of cell is chosen and
                // a placement with zero displays gets an empty CTR cell rather than NaN.
                w.cell(placement.path()).cell(placement.clicks()).cell(placement.displays()).cell(placement.ctr()).nextRow();
            }
            w.nextRow();
        }

        w.flush();
        w.close();
    }

    public static class Section {

        private final Ad ad;
        private final List<Placement> placements;

        /**
         * Rejects a null ad or placements list; the placements list is stored as given, not
         * wrapped, so whoever passed it can still change it.
         */
        public Section(Ad ad, List<Placement> placements) {
            if (ad == null) {
                throw new IllegalArgumentException("Ad can not be null");
            }
            this.ad = ad;

            if (placements == null) {
                throw new IllegalArgumentException("Placements can not be null");
            }
            this.placements = placements;
        }

        public Ad ad() {
            return ad;
        }

        public List<Placement> placements() {
            return placements;
        }

    }
}
