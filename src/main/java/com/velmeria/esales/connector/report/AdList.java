/*
 * Reads a list of ads from an XML tree, pairing each ad with its conversion rate and click-through
 * rate, and can write the list to a spreadsheet. parse checks the function/report structure, reads
 * the report interval, and builds one Section per section element. Each Section is made of an Ad
 * with all its attributes and two Rate values. No timeline is read here; each section contributes
 * a single set of figures.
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
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * List of ads and their conversion rate and click through rate for the ad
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
 *         <time_interval>[iso interval]</time_interval>
 *         <sections>
 *             <section>
 *                 <ad>
 *                     <ad_key>[String]</ad_key>
 *                     <[String]>[String]</[String]>
 *                          ...
 *                 </ad>
 *                 <conversion>[double string]</conversion>
 *                 <ctr>[double string]</ctr>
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
public class AdList extends Report {

    /**
     * Immutable; a null for any argument is rejected, so the getters never return null.
     */
    public static class Section {

        private final Ad ad;
        private final Rate conversion;
        private final Rate ctr;

        public Section(Ad ad, Rate conversion, Rate ctr) {
            if( ad == null ) {
                throw new IllegalArgumentException( "Ad can not be null" );
            }
            this.ad = ad;
            if( conversion == null ) {
                throw new IllegalArgumentException( "Conversion can not be null" );
            }
            this.conversion = conversion;
            if( ctr == null ) {
                throw new IllegalArgumentException( "Ctr can not be null" );
            }
            this.ctr = ctr;
        }

        public Ad ad() {
            return ad;
        }

        public Rate conversion() {
            return conversion;
        }

        public Rate ctr() {
            return ctr;
        }

    }

    private final List<Section> sections;


    /**
     * Element names under sections other than section raise FormatException. conversion and ctr
     * are parsed with Double.parseDouble, so text such as "0.25" gives 0.25 and non-numeric text
     * throws NumberFormatException.
     */
    public static AdList parse( XmlScanner scanner, TimeZone tz ) throws FormatException, SourceException {
        XmlTree scanned = XmlTree.parse(scanner);

        checkElem(scanned, "function");
        checkElem(scanned.firstChild("function"), "report");
        XmlTree report = scanned.firstChild("function").firstChild("report");
        checkElem(report, "time_interval", "sections");

        TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());

        List<Section> ads = new ArrayList<Section>();
        for( XmlTree section : report.firstChild("sections").children() ) {

            if (!section.name().equals("section")) {
                throw new FormatException("Unknown element in XML: " + section.name());
            }

            checkElem(section, "ad");

            // Conversion
            double conversion = Double.parseDouble( section.firstChild("conversion").characters() );

            // Ctr
            double ctr = Double.parseDouble( section.firstChild("ctr").characters() );

            // Adds ad with all attributes
            XmlTree adElem = section.firstChild("ad");
            // An ad element without ad_key is refused here, before any Ad is built, because Ad
            // itself rejects a null or blank key.
            checkElem(adElem, "ad_key");
            String adKey = adElem.firstChild("ad_key").characters();
            Ad ad = new Ad(adKey);
            // Every child other than ad_key is stored as an attribute, so the key is never an
            // attribute and is not listed twice on export.
            for( XmlTree attr : adElem.children() ) {
                String name = attr.name();
                if( ! name.equals("ad_key")) {
                    String value = attr.characters();
                    ad.addAttribute(name, value);
                }
            }

            // Sections keep the document order of their section elements.
            ads.add( new Section( ad, new Rate(conversion), new Rate(ctr) ));
        }

        return new AdList( scanned, ads, invl, tz );
    }

    public AdList(XmlTree asXml, List<Section> sections, TimeInterval interval, TimeZone tz) {
        super(interval, asXml, tz);
        if( sections == null ) {
            throw new IllegalArgumentException("Argument sections can not be null");
        }
        // A read-only view of the caller's list; changes made to that list afterwards still show
        // through.
        this.sections = Collections.unmodifiableList(sections);
    }

    public List<Section> sections() {
        return sections;
    }

    /**
     * For each section this writes a blank row, an "Ad" heading, the key, the attributes in name
     * order, a blank row, then the conversion and ctr rows. The header shows the interval start
     * and end as formatted dates, and the writer is flushed before it is closed.
     */
    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        DateFormat df = isoDateTimeFormat();

        ExcelWriter w = new ExcelWriter(file);

        w.cell("Ad List").nextRow();
        w.cell("Time interval").cell(df.format(new Date(timeInterval().start(tz).toMillis() ))).cell(df.format(new Date(timeInterval().end(tz).toMillis()))).nextRow();

        for (Section section : sections) {
            Ad ad = section.ad();

            w.nextRow();
            w.cell("Ad").nextRow();

            w.cell("ad_key").cell(ad.key()).nextRow();

            for( Ad.Attribute a : ad.attributes() ) {
                w.cell( a.name() ).cell( a.value() ).nextRow();
            }

            w.nextRow();

            w.cell("conversion").cell(section.conversion()).nextRow();
            w.cell("ctr").cell(section.ctr()).nextRow();

            w.nextRow();
        }

        w.flush();
        w.close();
    }

}
