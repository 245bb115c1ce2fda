/*
 * Turns a report XML document into five parallel timelines of discount, purchased units, abandoned
 * units, revenue and margin, and writes them out as a spreadsheet. parse walks the timeline's slot
 * elements in pairs, because a slot's end is taken from the next slot's start attribute.
 * addToTimelines appends one slot to each of the five timelines per call, so every timeline gets
 * the same length and order. exportToExcel relies on that, reading index i from all five timelines
 * to build one row per slot.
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
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class ProductSalesByTimeReport extends Report {
    /**
     * Each timeline holds one entry per slot, and entry i of every timeline describes the same
     * slot and time span.
     */
    private final Timeline<Double> discount;
    private final Timeline<Integer> purchasedUnits;
    private final Timeline<Integer> abandonedUnits;
    private final Timeline<Double> revenue;
    private final Timeline<Double> margin;
    /**
     * Parsed from the timeline_type element's text and written into the spreadsheet header as a
     * single cell.
     */
    private final TimelineType<?> timelineType;

    /**
     * Expects a function root containing a report with timeline_type, time_interval and timeline
     * children. checkElem throws FormatException for the first one that is missing. A malformed
     * number inside a slot surfaces as a NumberFormatException thrown from addToTimelines.
     */
    public static ProductSalesByTimeReport parse(XmlScanner scanner, TimeZone tz) throws FormatException, SourceException {
        XmlTree root = XmlTree.parse(scanner);
        checkElem(root, "function");
        checkElem(root.firstChild("function"), "report");
        final XmlTree report = root.firstChild("function").firstChild("report");
        checkElem(report, "timeline_type", "time_interval", "timeline");

        final TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());
        final TimelineType<?> timelineType = TimelineType.parse(report.firstChild("timeline_type").characters());

        final XmlTree timeline = report.firstChild("timeline");

        final Timeline<Double> discount = new Timeline<Double>();
        final Timeline<Integer> purchasedUnits = new Timeline<Integer>();
        final Timeline<Integer> abandonedUnits = new Timeline<Integer>();
        final Timeline<Double> revenue = new Timeline<Double>();
        final Timeline<Double> margin = new Timeline<Double>();

        // work in pairs of slots
        Iterator<XmlTree> itr = timeline.children().iterator();
        // A timeline element with no children leaves all five timelines empty, so the export then
        // holds only its header rows.
        if (itr.hasNext()) {
            XmlTree slot = itr.next();
            // Each slot is added only once its successor is known. With slots A, B and C, A ends
            // at B's start, B ends at C's start, and C is handled after the loop.
            while (itr.hasNext()) {
                final XmlTree next = itr.next();

                final String nextStart = next.attributes().get("start");
                // If the next slot has no start attribute, the current slot's end is recorded as
                // -1.
                final long end = nextStart == null ? -1 : TimePoint.parse(nextStart, tz).toMillis();

                addToTimelines(discount, purchasedUnits, abandonedUnits, revenue, margin, slot, end, tz);

                slot = next;
            }
            // The last slot has no successor, so it ends where the report's whole time interval
            // ends.
            final long end = invl.end(tz).toMillis();
            addToTimelines(discount, purchasedUnits, abandonedUnits, revenue, margin, slot, end, tz);
        }
        return new ProductSalesByTimeReport(root, invl, discount, purchasedUnits, abandonedUnits, revenue, margin,
                timelineType, tz);
    }

    /**
     * Adds one TimeSlot to each timeline, all sharing the same start, end and name. The value for
     * each comes from a child element of the slot, parsed with Double.parseDouble or
     * Integer.parseInt, so non-numeric text throws NumberFormatException.
     */
    private static void addToTimelines(Timeline<Double> discount, Timeline<Integer> purchasedUnits,
                                       Timeline<Integer> abandonedUnits, Timeline<Double> revenue,
                                       Timeline<Double> margin, XmlTree slot, long end, TimeZone tz) {
        String slotName = slot.attributes().get("name");
        // An empty name is the signal exportToExcel uses to build a label from the start time or
        // the slot's position.
        if (slotName == null) {
            slotName = "";
        }
        String startAttr = slot.attributes().get("start");
        // With no start attribute the start is -1, and the export then labels the slot by its
        // 1-based index.
        final long start = startAttr == null ? -1 : TimePoint.parse(startAttr, tz).toMillis();
        discount.add(new TimeSlot<Double>(start, end, slotName,
                Double.parseDouble(slot.firstChild("discount").characters())));
        purchasedUnits.add(new TimeSlot<Integer>(start, end, slotName,
                Integer.parseInt(slot.firstChild("purchased_units").characters())));
        abandonedUnits.add(new TimeSlot<Integer>(start, end, slotName,
                Integer.parseInt(slot.firstChild("abandoned_units").characters())));
        revenue.add(new TimeSlot<Double>(start, end, slotName,
                Double.parseDouble(slot.firstChild("revenue").characters())));
        margin.add(new TimeSlot<Double>(start, end, slotName,
                Double.parseDouble(slot.firstChild("margin").characters())));
    }

    /**
     * Every timeline and the timeline type must be non-null. The superclass also rejects a null
     * interval, XML tree or time zone. The timelines' lengths are not compared here.
     */
    public ProductSalesByTimeReport(XmlTree asXml, TimeInterval interval, Timeline<Double> discount,
                                    Timeline<Integer> purchasedUnits, Timeline<Integer> abandonedUnits,
                                    Timeline<Double> revenue, Timeline<Double> margin,
                                    TimelineType<?> timelineType, TimeZone tz) {
        super(interval, asXml, tz);
        if (discount == null) {
            throw new IllegalArgumentException("Argument discount can't be null.");
        }
        if (purchasedUnits == null) {
            throw new IllegalArgumentException("Argument purchasedUnits can't be null.");
        }
        if (abandonedUnits == null) {
            throw new IllegalArgumentException("Argument abandonedUnits can't be null.");
        }
        if (revenue == null) {
            throw new IllegalArgumentException("Argument revenue can't be null.");
        }
        if (margin == null) {
            throw new IllegalArgumentException("Argument margin can't be null.");
        }
        if (timelineType == null) {
            throw new IllegalArgumentException("Argument timelineType can't be null.");
        }
        this.discount = discount;
        this.purchasedUnits = purchasedUnits;
        this.abandonedUnits = abandonedUnits;
        this.revenue = revenue;
        this.margin = margin;
        this.timelineType = timelineType;
    }

    public Timeline<Double> discount() {
        return discount;
    }

    public Timeline<Integer> purchasedUnits() {
        return purchasedUnits;
    }

    public Timeline<Integer> abandonedUnits() {
        return abandonedUnits;
    }

    public Timeline<Double> revenue() {
        return revenue;
    }

    public Timeline<Double> margin() {
        return margin;
    }

    public TimelineType<?> timelineType() {
        return timelineType;
    }

    /**
     * Writes a title row, then the timeline type, then the interval's start and end, then a blank
     * row and a column header row. After that comes one row per slot, then a final blank row.
     */
    @Override
    public void exportToExcel(File file) throws FileNotFoundException {
        final DateFormat df = isoDateTimeFormat();
        // Always two decimals, so 12.5 becomes "12.50" and 3 becomes "3.00", using the default
        // locale's decimal separator.
        final DecimalFormat nf = new DecimalFormat("0.00");
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        final ExcelWriter w = new ExcelWriter(file);

        w.cell("Time aggregated product sales").nextRow();

        w.cell("Timeline type").cell(timelineType).nextRow();
        w.cell("Time interval").cell(df.format(timeInterval().start(tz).toMillis())).cell(
                df.format(timeInterval().end(tz).toMillis())).nextRow();

        w.nextRow();

        w.cell("Time slot").cell("Purchased units").cell("Abandoned units").cell("Revenue").cell("Margin").cell(
                "Discount").nextRow();

        // The row count comes from the discount timeline, and the other four are read at the same
        // index, as parse guarantees.
        for (int i = 0; i < discount.size(); i++) {
            final long start = discount.get(i).slotStartTime();
            String name = discount.get(i).toString();
            if (name.isEmpty()) {
                // If a slot's string form is empty, it is labelled by position or by start time.
                // For example, the third slot with start -1 is labelled "3", while a slot with a
                // non-negative start is labelled with that start in yyyy-MM-dd HH:mm form.
                name = start < 0 ? String.valueOf(i + 1) : df.format(new Date(start));
            }

            final Integer purchasedUnits = this.purchasedUnits.get(i).value();
            // String.valueOf on a null Integer yields the text "null", whereas null Double values
            // below become empty cells.
            final String formattedPurchasedUnits = String.valueOf(purchasedUnits);

            final Integer abandonedUnits = this.abandonedUnits.get(i).value();
            final String formattedAbandonedUnits = String.valueOf(abandonedUnits);

            final Double revenue = this.revenue.get(i).value();
            // A null amount leaves a blank cell instead of a formatted number.
            final String formattedRevenue = revenue == null ? "" : nf.format(revenue);
            final Double margin = this.margin.get(i).value();
            final String formattedMargin = margin == null ? "" : nf.format(margin);
            final Double discount = this.discount.get(i).value();
            final String formattedDiscount = discount == null ? "" : nf.format(discount);

            w.cell(name).cell(formattedPurchasedUnits).cell(formattedAbandonedUnits).cell(formattedRevenue).cell(
                    formattedMargin).cell(formattedDiscount).nextRow();
        }

        w.nextRow();

        // Flushes buffered cells before closing the file.
        w.flush();
        w.close();
    }

}
