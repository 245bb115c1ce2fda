/*
 * Abstract base for parsed reports, holding the covered time interval, the full XML tree and the
 * time zone used to resolve times. Subclass parsers use checkElem and checkAttr to validate
 * structure before calling this constructor. XML export re-serializes the retained tree, while
 * Excel export is left to each subclass, which can use the shared date format.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.TimeInterval;
import com.velmeria.util.xml.FormatException;
import com.velmeria.util.xml.XmlFilterWriter;
import com.velmeria.util.xml.XmlPrintWriter;
import com.velmeria.util.xml.XmlTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Base class for report interfaces
 */
public abstract class Report {
    private final TimeInterval invl;
    private final XmlTree asXml;
    /**
     * Package-visible so subclasses can pass it straight to the interval when formatting its start
     * and end.
     */
    final TimeZone tz;

    /**
     * Stops at the first named child that is missing and throws FormatException naming both the
     * child and the parent. With no names given, nothing is checked.
     */
    static void checkElem(XmlTree tree, String... children) {
        for (String child : children) {
            if (tree.firstChild(child) == null) {
                throw new FormatException("Missing element in XML: " + child + ". Expected in " + tree.name() + ".");
            }
        }
    }

    /**
     * Works like checkElem but for attributes, checking for the key in the attribute map.
     */
    static void checkAttr(XmlTree tree, String... attrs) {
        for (String attr : attrs) {
            if (!tree.attributes().containsKey(attr)) {
                throw new FormatException("Missing element in XML: " + attr + ". Expected in " + tree.name() + ".");
            }
        }
    }

    /**
     * All three arguments are required, and any null throws IllegalArgumentException.
     */
    Report(TimeInterval interval, XmlTree asXml, TimeZone tz) {
        if (interval == null) {
            throw new IllegalArgumentException("Argument interval can not be null.");
        }
        if (asXml == null) {
            throw new IllegalArgumentException("Argument asXml can not be null.");
        }
        if (tz == null) {
            throw new IllegalArgumentException("Argument tz can not be null.");
        }
        this.invl = interval;
        this.asXml = asXml;
        this.tz = tz;
    }

    public TimeInterval timeInterval() {
        return invl;
    }

    /**
     * Writes the report to a file.
     *
     * @param file the file to write to.
     * @throws FileNotFoundException if the needed directory was not found.
     * @see #exportToXml
     */
    public abstract void exportToExcel(File file) throws FileNotFoundException;

    /**
     * Writes the report to a file, in XML format.
     *
     * @param file the file to write to.
     * @throws FileNotFoundException if the needed directory was not found.
     * @see #exportToXml()
     * @see #exportToExcel
     */
    public void exportToXml(File file) throws FileNotFoundException {
        // Any IOException raised inside the try, including one from closing the writer, is
        // rethrown wrapped in a RuntimeException.
        try {
            try (XmlFilterWriter w = new XmlFilterWriter(file)) {
                w.appendXmlHeader();
                asXml.writeTo(w);
                w.flush();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the report as an InputStream in XML format.
     */
    public InputStream exportToXml() {
        // Serializes the whole tree into memory on each call, so every returned stream is an
        // independent snapshot.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XmlPrintWriter w = new XmlPrintWriter(out)) {
            w.appendXmlHeader();
            asXml.writeTo(w);
            w.flush();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Returns a new formatter on each call because SimpleDateFormat is not thread-safe. It shows
     * times in the report's time zone, and its minute precision means seconds are dropped.
     */
    protected SimpleDateFormat isoDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(tz);
        return format;
    }
}
