/*
 * Reads a top-selling-searches report from an XML tree and exports it as a spreadsheet. parse
 * descends from function to report, reads the time interval, the two window bounds and one Section
 * per section element, then hands everything to the package-private constructor. The report keeps
 * an unmodifiable view of its sections together with the root XML tree and time zone passed up to
 * Report. exportToExcel writes a header block followed by one row per section, in document order.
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

public class TopSellingSearchesReport extends Report {
	
	private final List<Section> sections;
	private final int windowFirst;
	private final int windowLast;
	
	/**
	 * checkElem runs before each firstChild lookup it guards. Rank, purchased units and the window
	 * bounds go through Integer.parseInt, so non-numeric text throws NumberFormatException, which
	 * is not caught here.
	 */
	public static TopSellingSearchesReport parse(XmlScanner scanner, TimeZone tz) throws FormatException, SourceException {
		XmlTree root = XmlTree.parse(scanner);
		checkElem(root, "function");
		checkElem(root.firstChild("function"), "report");
		XmlTree report = root.firstChild("function").firstChild("report");
		
		checkElem(report, "time_interval");
		TimeInterval invl = TimeInterval.parse(report.firstChild("time_interval").characters());
		
		checkElem(report, "window_first", "window_last", "sections");
		int windowFirst = Integer.parseInt(report.firstChild("window_first").characters());
		int windowLast = Integer.parseInt(report.firstChild("window_last").characters());
		
		List<Section> sections = new ArrayList<Section>();
		for (XmlTree sectionElem : report.firstChild("sections").children()) {
			// Only section elements may appear under sections. Any other child aborts parsing with
			// a FormatException instead of being skipped.
			if (!sectionElem.name().equals("section")) {
				throw new FormatException("Unknown element in XML: " + sectionElem.name());
			}
			checkElem(sectionElem, "rank", "phrase", "purchased_units");
			int rank = Integer.parseInt(sectionElem.firstChild("rank").characters());
			String phrase = sectionElem.firstChild("phrase").characters();
			int purchasedUnits = Integer.parseInt(sectionElem.firstChild("purchased_units").characters());
			Section section = new Section(rank, phrase, purchasedUnits);
			sections.add(section);
		}
		
		// The full root tree is passed up, not just the report element.
		return new TopSellingSearchesReport(root, sections, invl, windowFirst, windowLast, tz);
	}
	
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
	 * Rejects a null list. The list is wrapped in an unmodifiable view; parse builds a fresh list
	 * for each report, so no other code holds a reference that could change it.
	 */
	TopSellingSearchesReport(XmlTree asXml, List<Section> sections, TimeInterval interval, int windowFirst, int windowLast, TimeZone tz) {
        super(interval, asXml, tz);
        if (sections == null) {
            throw new IllegalArgumentException("Argument sections can't be null");
        }
        this.sections = Collections.unmodifiableList(sections);
        this.windowFirst = windowFirst;
        this.windowLast = windowLast;
    }
	
	@Override
    public void exportToExcel(File file) throws FileNotFoundException {
		DateFormat df = isoDateTimeFormat();
        ExcelWriter w = new ExcelWriter(file);
        w.cell("Top selling searches report").nextRow();
        // Both ends of the interval are resolved in the report's time zone tz before ISO
        // formatting.
        w.cell("Time interval").cell(df.format(timeInterval().start(tz).toMillis())).cell(df.format(timeInterval().end(tz).toMillis())).nextRow();
        w.cell("Window first").cell(windowFirst).nextRow();
        w.cell("Window last").cell(windowLast).nextRow();
        w.nextRow();
        w.cell("Rank");
        w.cell("Phrase");
        w.cell("Purchased units");
        for (Section s : sections) {
            // nextRow comes before each section, so the Rank/Phrase/Purchased units header keeps
            // its own row and no empty row follows the last section.
            w.nextRow();
            w.cell(s.rank);
            w.cell(s.phrase);
            w.cell(s.purchasedUnits);
        }
        w.flush();
        w.close();
    }
	
	/**
	 * One ranked search phrase with the number of units bought, immutable after construction.
	 */
	public static class Section {
		private final int rank;
        private final String phrase;
        private final int purchasedUnits;
        
        public Section(int rank, String phrase, int purchasedUnits) {
        	this.rank = rank;
			this.phrase = phrase;
			this.purchasedUnits = purchasedUnits;
		}
        
        public int rank() {
        	return rank;
        }
        
        public String phrase() {
        	return phrase;
        }
        
        public int purchasedUnits() {
        	return purchasedUnits;
        }
        
	}

}
