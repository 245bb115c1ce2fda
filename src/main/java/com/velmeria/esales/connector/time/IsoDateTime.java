/*
 * Pairs an ISO 8601 date with an optional time of day, split at the single 'T' of the text.
 * Parsing hands the date part to IsoDate and the time part to Time. It works either absolutely or,
 * through parseInContext, by reusing a start date-time's date, time precision and offset for parts
 * the input leaves out. toTimePoint passes the time and a fallback zone to the date, which
 * resolves the instant.
 */
package com.velmeria.esales.connector.time;

import java.util.TimeZone;

/** Represents ISO 8601 date and time formats. */
public class IsoDateTime {

    /** Parses the given string as a date and time in the ISO 8601 format. */
    public static IsoDateTime parse(String input) {
        if (input == null) {
            throw new IllegalArgumentException("Input may not be null.");
        }
        int ix = input.indexOf('T');
        // More than one 'T' is rejected; a string without 'T' holds a date only.
        if (ix != input.lastIndexOf('T')) {
            throw new IllegalArgumentException();
        }
        IsoDate date;
        Time time;
        if (ix == -1) {
            date = IsoDate.parse(input);
            time = null;
        }
        else {
            date = IsoDate.parse(input.substring(0, ix));
            if (!date.hasDayPrecision()) {
                // Dates with less precision than day cannot have times.
                throw new IllegalArgumentException();
            }
            // Time.parse returns null for an empty string, so a text ending in 'T' yields a date
            // with no time.
            time = Time.parse(input.substring(ix + 1));
        }
        return new IsoDateTime(date, time);
    }

    /** Parses the input string in the context of the given start date-time. This means that the start date-time is used
     * to infer parts that are missing from the input string. */
    public static IsoDateTime parseInContext(String input, IsoDateTime start) {
        int ix = input.indexOf('T');
        if (ix != input.lastIndexOf('T')) {
            throw new IllegalArgumentException();
        }
        // Input and start must agree on whether a time is present: an input without 'T' is
        // accepted only if start has no time.
        if (ix == -1) {
            if (start.time() != null) {
                // If we entered the context of a date-time with time, we must also enter the context of an input, which
                // contains a time.
                throw new IllegalArgumentException();
            }
            IsoDate date = IsoDate.parseInContext(input, start.date());
            return new IsoDateTime(date, null);
        }
        // An empty date part reuses start's date, so with start 2014-05-01T10:00 the input T12:30
        // gives 2014-05-01T12:30. The time keeps the hour and minute precision of start's time.
        IsoDate date = IsoDate.parseInContext(input.substring(0, ix), start.date());
        Time time = Time.parseInContext(input.substring(ix + 1), start.time());
        return new IsoDateTime(date, time);
    }

    private final IsoDate date;
    private final Time time;

    public IsoDateTime(IsoDate date, Time time) {
        if (date == null) {
            throw new IllegalArgumentException("Date may not be null.");
        }
        this.date = date;
        this.time = time;
    }

    public IsoDate date() {
        return date;
    }

    public Time time() {
        return time;
    }

    public TimePoint toTimePoint(final TimeZone tz) {
        return date.toTimePoint(time, tz);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(25);
        sb.append(date);
        if (time != null) {
            sb.append('T').append(time);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IsoDateTime that = (IsoDateTime)o;

        // Equality and the hash cover both date and time; a missing time equals only another
        // missing time.
        if (date != null ? !date.equals(that.date) : that.date != null) return false;
        if (time != null ? !time.equals(that.time) : that.time != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = date != null ? date.hashCode() : 0;
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }
}
