/*
 * Parses a panel conversion report from XML into one section per section element and can export
 * the sections as a semicolon-separated sheet through ExcelWriter. Each section holds a panel path
 * with its counts of displays, clicks, cart additions and payments, plus the rates ctr, atr and
 * ptr. It also holds revenue, units, display name, panel type and itr, which may be absent from
 * the XML. parse checks the function, report, time_interval and sections elements, and getOptional
 * fills in defaults for the optional ones. The root tree, interval and sections then go to the
 * constructor.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.panel.Path;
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

public class PanelConversionReport extends Report {

    /**
     * The panel type of panels added without specifying a panel type.
     */
    public static final String UNKNOWN_PANEL_TYPE = "unknown";

    /**
     * Read-only view of the constructor's list; it wraps rather than copies it.
     */
    private final List<Section> sections;

    public static PanelConversionReport parse(XmlScanner scanner, TimeZone tz) throws FormatException, SourceException {
        XmlTree root = XmlTree.parse(scanner);
        // An empty document is reported here as a FormatException before any element is read.
        if (root == null) {
            throw new FormatException("Missing root in XML.");
        }
        checkElem(root, "function");
        XmlTree function = root.firstChild("function");
        checkElem(function, "report");
        XmlTree report = function.firstChild("report");
        checkElem(report, "time_interval", "sections");

        TimeInterval interval = TimeInterval.parse(report.firstChild("time_interval").characters());

        List<Section> sections = new ArrayList<Section>();
        // Any child of sections not named section aborts the parse with FormatException, and none
        // of the sections read before it are returned.
        for (XmlTree sectionElem : report.firstChild("sections").children()) {
            if (!sectionElem.name().equals("section")) {
                throw new FormatException("Unknown element in XML: " + sectionElem.name());
            }
            // This list holds only the required children; revenue, units, display_name, panel_type
            // and itr are read further down with defaults and are left out of it.
            checkElem(sectionElem, "path", "display", "click", "adding_to_cart", "payment", "ctr", "atr", "ptr");
            Path path = Path.parse(sectionElem.firstChild("path").characters());
            // Counts go through Integer.parseInt and rates through Double.parseDouble, so a
            // malformed number surfaces as NumberFormatException, not FormatException.
            int display = Integer.parseInt(sectionElem.firstChild("display").characters());
            int click = Integer.parseInt(sectionElem.firstChild("click").characters());
            int addingToCart = Integer.parseInt(sectionElem.firstChild("adding_to_cart").characters());
            int payment = Integer.parseInt(sectionElem.firstChild("payment").characters());
            Rate ctr = new Rate(Double.parseDouble(sectionElem.firstChild("ctr").characters()));
            Rate atr = new Rate(Double.parseDouble(sectionElem.firstChild("atr").characters()));
            Rate ptr = new Rate(Double.parseDouble(sectionElem.firstChild("ptr").characters()));
            // A missing revenue or units reads as 0, a missing display_name falls back to the
            // path's simple name, and a missing panel_type to UNKNOWN_PANEL_TYPE. A missing itr
            // reads as the text NaN, which Double.parseDouble turns into Double.NaN.
            double revenue = Double.parseDouble(getOptional(sectionElem.firstChild("revenue"), "0"));
            int units = Integer.parseInt(getOptional(sectionElem.firstChild("units"), "0"));
            String displayName = getOptional(sectionElem.firstChild("display_name"), path.simpleName());
            String panelType = getOptional(sectionElem.firstChild("panel_type"), UNKNOWN_PANEL_TYPE);
            Rate itr = new Rate(Double.parseDouble(getOptional(sectionElem.firstChild("itr"), "NaN")));

            Section section = new Section(displayName,
                                          panelType,
                                          path,
                                          display,
                                          click,
                                          addingToCart,
                                          payment,
                                          revenue,
                                          units,
                                          ctr,
                                          atr,
                                          ptr,
                                          itr);
            sections.add(section);
        }
        return new PanelConversionReport(root, interval, sections, tz);
    }

    /**
     * A null tree selects the default; otherwise the element's text is returned as is, and the
     * caller parses it like a required value.
     */
    private static String getOptional(XmlTree xmlTree, String defaultValue) {
        if (xmlTree != null) {
            return xmlTree.characters();
        } else {
            return defaultValue;
        }
    }

    /**
     * Rejects a null sections list with IllegalArgumentException, after the superclass constructor
     * has received the interval, tree and zone.
     */
    public PanelConversionReport(XmlTree asXml, TimeInterval interval, List<Section> sections, TimeZone tz) {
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
        w.cell("Conversion Rate for Panels").nextRow();
        w.cell("Time interval").cell(df.format(timeInterval().start(tz).toMillis())).cell(df.format(timeInterval().end(tz).toMillis())).nextRow();

        w.nextRow();
        // The header names the eleven columns written for each section below; units and itr are
        // parsed and kept but never exported.
        w.cell("Display Name").cell("Panel Type").cell("Path").cell("Displays").cell("Clicks").cell("Clicks/Displays")
         .cell("Add to carts").cell("Add to carts/Displays").cell("Purchases").cell("Purchases/Displays")
         .cell("Revenue").nextRow();

        for (Section s : sections) {
            // The rates go through cell(Rate), so NaN rates leave empty cells. Counts and revenue
            // are boxed and written with toString, and the path through Path's toString.
            w.cell(s.displayName()).cell(s.panelType()).cell(s.path()).cell(s.display()).cell(s.click()).cell(s.ctr())
             .cell(s.addingToCart()).cell(s.atr())
             .cell(s.payment()).cell(s.ptr())
             .cell(s.revenue())
             .nextRow();
        }

        w.flush();
        w.close();
    }

    /**
     * Holds one panel's figures in final fields; the rates are taken as given and never recomputed
     * from the counts, so nothing here makes them agree.
     */
    public static class Section {

        private final String displayName;
        private final String panelType;
        private final Path path;
        private final int display;
        private final int click;
        private final int addingToCart;
        private final int payment;
        private final double revenue;
        private final int units;

        private final Rate ctr;
        private final Rate atr;
        private final Rate ptr;
        private final Rate itr;

        /**
         * path is checked before displayName, and the four rates are checked in the order ctr,
         * atr, ptr, itr; panelType may be null. Some fields are assigned before the rate checks,
         * but a thrown exception leaves no usable object behind.
         */
        public Section(String displayName, String panelType, Path path, int display, int click, int addingToCart, int payment, double revenue, int units, Rate ctr, Rate atr, Rate ptr, Rate itr) {
            if (path == null) {
                throw new IllegalArgumentException("Path can not be null.");
            }
            if (displayName == null) {
                throw new IllegalArgumentException("Display name can not be null.");
            }
            this.displayName = displayName;
            this.panelType = panelType;
            this.path = path;
            this.display = display;
            this.click = click;
            this.addingToCart = addingToCart;
            this.payment = payment;
            this.revenue = revenue;
            this.units = units;

            if (ctr == null) {
                throw new IllegalArgumentException("ctr can not be null.");
            }
            this.ctr = ctr;
            if (atr == null) {
                throw new IllegalArgumentException("atr can not be null.");
            }
            this.atr = atr;
            if (ptr == null) {
                throw new IllegalArgumentException("ptr can not be null.");
            }
            this.ptr = ptr;
            if (itr == null) {
                throw new IllegalArgumentException("itr can not be null.");
            }
            this.itr = itr;
        }

        /**
         * A legacy constructor for sections without units and itr. Units will be set to -1,
         * and itr set to the given ctr.
         */
        @Deprecated
        public Section(String displayName,
                       String panelType,
                       Path path,
                       int display,
                       int click,
                       int addingToCart,
                       int payment,
                       double revenue,
                       Rate ctr,
                       Rate atr,
                       Rate ptr) {
            // Fills units with -1 and reuses ctr as itr, so a ctr of 0.05 also gives an itr of
            // 0.05.
            this(displayName, panelType, path, display, click, addingToCart, payment, revenue, -1, ctr, atr, ptr,
                    ctr);
        }

        /**
         * A legacy constructor for use by panels without display names and panel types. Panel
         * type will be set to {@link #UNKNOWN_PANEL_TYPE}, and display name set to the simple name
         * of the path if path is non-null.
         */
        @Deprecated
        public Section(Path path,
                       int display,
                       int click,
                       int addingToCart,
                       int payment,
                       double revenue,
                       Rate ctr,
                       Rate atr,
                       Rate ptr) {
            // A null path gives a null display name; the main constructor then throws the path
            // message, since path is checked first.
            this(path == null ? null : path.simpleName(),
                 UNKNOWN_PANEL_TYPE,
                 path,
                 display,
                 click,
                 addingToCart,
                 payment,
                 revenue,
                 ctr,
                 atr,
                 ptr);
        }

        @Deprecated
        public Section(Path path, int display, int click, int addingToCart, int payment, Rate ctr, Rate atr, Rate ptr, Rate itr) {
            // Passes revenue 0 and the given itr on. The section thus ends up with the path's
            // simple name as display name, UNKNOWN_PANEL_TYPE as panel type and units of -1.
            this(path == null ? null : path.simpleName(),
                 UNKNOWN_PANEL_TYPE,
                 path,
                 display,
                 click,
                 addingToCart,
                 payment,
                 /* revenue */0,
                 -1,
                 ctr,
                 atr,
                 ptr,
                 itr);
        }

        public String displayName() {
            return displayName;
        }

        public String panelType() {
            return panelType;
        }

        public Path path() {
            return path;
        }

        public int display() {
            return display;
        }

        public int click() {
            return click;
        }

        public int addingToCart() {
            return addingToCart;
        }

        public int payment() {
            return payment;
        }

        public double revenue() {
            return revenue;
        }

        public int units() {
            return units;
        }

        public Rate ctr() {
            return ctr;
        }

        public Rate atr() {
            return atr;
        }

        public Rate ptr() {
            return ptr;
        }

        public Rate itr() {
            return itr;
        }

        @Override
        public String toString() {
            return "Section{" +
                   "displayName='" + displayName + '\'' +
                   ", panelType='" + panelType + '\'' +
                   ", path=" + path +
                   ", display=" + display +
                   ", click=" + click +
                   ", addingToCart=" + addingToCart +
                   ", payment=" + payment +
                   ", revenue=" + revenue +
                   ", units=" + units +
                   ", ctr=" + ctr +
                   ", atr=" + atr +
                   ", ptr=" + ptr +
                   ", itr=" + itr +
                   '}';
        }
    }
}
