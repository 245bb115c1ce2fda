/*
 * Reads a top-sellers report XML document into a list of ranked product sections together with the
 * report's window bounds, and exports them as a spreadsheet table. parse checks the required
 * structure, reads the interval and window values, then turns each section element under sections
 * into a Section in document order. The constructed report keeps those sections in a read-only
 * list. exportToExcel writes a short header block and then one row per section.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class ProductTopSellersReport extends Report {
    /**
     * Needs function, then report, containing time_interval, window_first, window_last and
     * sections, and each section must contain rank, product_key, discount, purchased_units,
     * abandoned_units, revenue and margin. A missing element throws FormatException, and malformed
     * numbers throw NumberFormatException.
     */
    public static ProductTopSellersReport parse(XmlScanner scanner, TimeZone tz) throws FormatException, SourceException {
        XmlTree root = XmlTree.parse(scanner);
        checkElem(root, "function");
        checkElem(root.firstChild("function"), "report");
        final XmlTree report = root.firstChild("function").firstChild("report");
        checkElem(report, "time_interval", "window_first", "window_last", "sections");
        final TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());

        // Window bounds are plain integers, stored as given and echoed in the export header.
        final int windowFirst = Integer.parseInt(report.firstChild("window_first").characters());
        final int windowLast = Integer.parseInt(report.firstChild("window_last").characters());

        final List<Section> sections = new ArrayList<Section>();
        // Children of sections are processed in document order. Any child not named section aborts
        // the whole parse.
        for (XmlTree sectionElem : report.firstChild("sections").children()) {
            if (!sectionElem.name().equals("section")) {
                throw new FormatException("Unknown element in XML: " + sectionElem.name());
            }
            checkElem(sectionElem, "rank", "product_key", "discount", "purchased_units", "abandoned_units", "revenue", "margin");
            XmlTree xmlElement = sectionElem.firstChild("rank");
            final int rank = Integer.parseInt(xmlElement.characters());
            xmlElement = sectionElem.firstChild("product_key");
            final String productKey = xmlElement.characters();
            xmlElement = sectionElem.firstChild("variant_key");
            // variant_key is optional, and a section without it gets a null variant key.
            final String variantKey = xmlElement != null ? xmlElement.characters() : null;
            xmlElement = sectionElem.firstChild("discount");
            final double discount = Double.parseDouble(xmlElement.characters());
            xmlElement = sectionElem.firstChild("purchased_units");
            final int purchasedUnits = Integer.parseInt(xmlElement.characters());
            xmlElement = sectionElem.firstChild("abandoned_units");
            final int abandonedUnits = Integer.parseInt(xmlElement.characters());
            xmlElement = sectionElem.firstChild("revenue");
            final double revenue = Double.parseDouble(xmlElement.characters());
            xmlElement = sectionElem.firstChild("margin");
            final double margin = Double.parseDouble(xmlElement.characters());
            final Section section = new Section(rank, productKey, variantKey, discount, purchasedUnits, abandonedUnits, revenue, margin);
            sections.add(section);
        }
        return new ProductTopSellersReport(root, sections, invl, windowFirst, windowLast, tz);
    }

    /**
     * Holds one ranked row of the report. Its fields are set only by the constructor and exposed
     * only through getters.
     */
    public static class Section {
        private int rank;
        private String productKey;
        private String variantKey;
        private double discount;
        private int purchasedUnits;
        private int abandonedUnits;
        private double revenue;
        private double margin;

        public Section(int rank, String productKey, String variantKey, double discount,
                       int purchasedUnits, int abandonedUnits, double revenue, double margin) {
            this.rank = rank;
            this.productKey = productKey;
            this.variantKey = variantKey;
            this.discount = discount;
            this.purchasedUnits = purchasedUnits;
            this.abandonedUnits = abandonedUnits;
            this.revenue = revenue;
            this.margin = margin;
        }

        public int rank() {
            return rank;
        }

        public String productKey() {
            return productKey;
        }

        public String variantKey() {
            return variantKey;
        }

        public double discount() {
            return discount;
        }

        public int purchasedUnits() {
            return purchasedUnits;
        }

        public int abandonedUnits() {
            return abandonedUnits;
        }

        public double revenue() {
            return revenue;
        }

        public double margin() {
            return margin;
        }
    }

    /**
     * Held as an unmodifiable view, so callers of sections() cannot add or remove entries.
     */
    private final List<Section> sections;

    private final int windowFirst;
    private final int windowLast;

    public List<Section> sections() {
        return sections;
    }

    public int windowFirst() {
        return windowFirst;
    }

    public int windowLast() {
        return windowLast;
    }

    /**
     * Package-private, so instances are created through parse or from within this package. Passing
     * a null list throws IllegalArgumentException, while the window values are accepted without
     * checks.
     */
    ProductTopSellersReport(XmlTree asXml, List<Section> sections, TimeInterval interval, int windowFirst, int windowLast, TimeZone tz) {
        super(interval, asXml, tz);
        if (sections == null) {
            throw new IllegalArgumentException("Argument sections can't be null");
        }
        // Collections.unmodifiableList wraps the given list as a view. Changes made later through
        // the caller's own reference to that list would show up here.
        this.sections = Collections.unmodifiableList(sections);
        this.windowFirst = windowFirst;
        this.windowLast = windowLast;
    }

    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        final DateFormat df = isoDateTimeFormat();
        // Money columns use exactly two decimals, for example 1234.5 becomes "1234.50".
        final DecimalFormat nf = new DecimalFormat("0.00");
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        final ExcelWriter w = new ExcelWriter(file);
        w.cell("Product sales report").nextRow();
        w.cell("Time interval").cell(df.format(timeInterval().start(tz).toMillis())).
                cell(df.format(timeInterval().end(tz).toMillis())).nextRow();
        w.cell("Window first").cell(windowFirst).nextRow();
        w.cell("Window last").cell(windowLast).nextRow();

        w.nextRow();

        // The header cells end without nextRow. Each section row starts by calling nextRow, so the
        // header and every row each sit on their own line.
        w.cell("Rank");
        w.cell("Product key");
        w.cell("Variant key");
        w.cell("Purchased units");
        w.cell("Abandoned units");
        w.cell("Revenue");
        w.cell("Margin");
        w.cell("Discount");

        for (Section s : sections) {
            w.nextRow();
            {
                // The outer class can read Section's private fields directly. Column order here
                // differs from the constructor's, with discount written last.
                w.cell(s.rank);
                w.cell(s.productKey);
                w.cell(s.variantKey);
                w.cell(s.purchasedUnits);
                w.cell(s.abandonedUnits);
                w.cell(nf.format(s.revenue));
                w.cell(nf.format(s.margin));
                w.cell(nf.format(s.discount));
            }
        }

        w.flush();
        w.close();
    }
}
