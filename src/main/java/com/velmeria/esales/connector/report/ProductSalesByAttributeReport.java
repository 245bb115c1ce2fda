/*
 * Parses a product sales report from XML into one named section per section element, and can
 * export the sections as a semicolon-separated sheet. Each section carries a discount, purchased
 * and abandoned units, revenue and margin. parse checks function, report, time_interval and
 * sections, then reads each section's six required children into a Section. The root tree,
 * sections and interval go to the constructor. exportToExcel writes a title row, the interval, a
 * header and one row per section, with the decimal values fixed at two places.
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

public class ProductSalesByAttributeReport extends Report {

    /**
     * Unmodifiable view of the list passed to the constructor, not a copy.
     */
    private final List<Section> sections;

    public static ProductSalesByAttributeReport parse(XmlScanner scanner, TimeZone tz) throws FormatException, SourceException {
        XmlTree root = XmlTree.parse(scanner);
        checkElem(root, "function");
        checkElem(root.firstChild("function"), "report");
        XmlTree report = root.firstChild("function").firstChild("report");
        checkElem(report, "time_interval", "sections");
        TimeInterval interval = TimeInterval.parse(report.firstChild("time_interval").characters());

        List<Section> sections = new ArrayList<Section>();
        // Any child of sections not named section aborts the parse with FormatException.
        for (XmlTree sectionElem : report.firstChild("sections").children()) {
            if (!sectionElem.name().equals("section")) {
                throw new FormatException("Unknown element in XML: " + sectionElem.name());
            }
            checkElem(sectionElem, "name", "discount", "purchased_units", "abandoned_units", "revenue", "margin");

            // One variable steps through the six children in turn. A malformed number surfaces as
            // NumberFormatException from Integer.parseInt or Double.parseDouble.
            XmlTree xmlElement = sectionElem.firstChild("name");
            String name = xmlElement.characters();
            xmlElement = sectionElem.firstChild("discount");
            double discount = Double.parseDouble(xmlElement.characters());
            xmlElement = sectionElem.firstChild("purchased_units");
            int purchasedUnits = Integer.parseInt(xmlElement.characters());
            xmlElement = sectionElem.firstChild("abandoned_units");
            int abandonedUnits = Integer.parseInt(xmlElement.characters());
            xmlElement = sectionElem.firstChild("revenue");
            double revenue = Double.parseDouble(xmlElement.characters());
            xmlElement = sectionElem.firstChild("margin");
            double margin = Double.parseDouble(xmlElement.characters());
            Section section = new Section(name, discount, purchasedUnits, abandonedUnits, revenue, margin);
            sections.add(section);
        }
        return new ProductSalesByAttributeReport(root, sections, interval, tz);
    }

    public List<Section> sections() {
        return sections;
    }

    /**
     * Rejects a null sections list with IllegalArgumentException, after the superclass constructor
     * has received the interval, tree and zone.
     */
    public ProductSalesByAttributeReport(XmlTree asXml, List<Section> sections, TimeInterval interval, TimeZone tz) {
        super(interval, asXml, tz);
        if (sections == null) {
            throw new IllegalArgumentException("Argument sections can't be null.");
        }
        this.sections = Collections.unmodifiableList(sections);
    }

    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        DateFormat df = isoDateTimeFormat();
        // Both fraction-digit limits are 2, so every value shows exactly two decimals with the
        // default half-even rounding: 1234.5 becomes 1234.50 and 0.125 becomes 0.12. The decimal
        // separator follows the default locale.
        DecimalFormat nf = new DecimalFormat("0.00");
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        ExcelWriter w = new ExcelWriter(file);
        w.cell("Product sales report").nextRow();
        w.cell("Time interval").cell(df.format(timeInterval().start(tz).toMillis())).cell(df.format(timeInterval().end(tz).toMillis())).nextRow();

        // The header cells get no nextRow of their own. Each section's row is opened by the
        // nextRow at the top of the loop, so the last row is not followed by a row break.
        w.cell("Name");
        w.cell("Purchased units");
        w.cell("Abandoned units");
        w.cell("Revenue");
        w.cell("Margin");
        w.cell("Discount");

        for (Section s : sections) {
            w.nextRow();
            // Columns follow a different order from parsing, with discount moved last. Unit counts
            // are boxed and written as plain integers, and a null name gives an empty cell.
            w.cell(s.name);
            w.cell(s.purchasedUnits);
            w.cell(s.abandonedUnits);
            w.cell(nf.format(s.revenue));
            w.cell(nf.format(s.margin));
            w.cell(nf.format(s.discount));
        }

        w.flush();
        w.close();
    }

    public static class Section {
        private final String name;
        private final double discount;
        private final int purchasedUnits;
        private final int abandonedUnits;
        private final double revenue;
        private final double margin;

        /**
         * No argument is checked, so a null name is accepted and kept.
         */
        public Section(String name, double discount, int purchasedUnits, int abandonedUnits, double revenue, double margin) {

            this.name = name;
            this.discount = discount;
            this.purchasedUnits = purchasedUnits;
            this.abandonedUnits = abandonedUnits;
            this.revenue = revenue;
            this.margin = margin;
        }

        public String name() {
            return name;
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
}
