/*
 * Turns ISO 8601 date strings into one of three date forms and builds the calendars those forms
 * use to reach an instant. parse tries calendar, week and ordinal dates in that order and keeps
 * the first that matches. parseInContext instead fills the gaps of a shorter string from a start
 * date of the same form. newCalendar yields a GregorianCalendar in a zone given directly or as a
 * minute offset from GMT. Its week rules are either fixed ISO rules (weeks start Monday, and week
 * 1 holds at least four days of the year) or the rules of a Locale.
 */
package com.velmeria.esales.connector.time;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base class of the ISO 8601 date representations: calendar dates, week dates and ordinal dates.
 */
public abstract class IsoDate {

    /** Parses a string containing a date in the ISO 8601 format. In particular, the input string MUST NOT contain more
     * information than a date. If it does, IllegalArgumentException is thrown. */
    static IsoDate parse(String input) {
        if (input == null) {
            throw new IllegalArgumentException("Argument input may not be null.");
        }
        // Order matters: a string that more than one form could read goes to the first form that
        // accepts it, so calendar dates take precedence over week dates, and week dates over
        // ordinal dates.
        IsoDate date = CalendarDate.tryParseAbsolute(input);
        if (date == null) {
            date = WeekDate.tryParseAbsolute(input);
        }
        if (date == null) {
            date = OrdinalDate.tryParseAbsolute(input);
        }
        if (date == null) {
            throw new IllegalArgumentException("Illegal date format. ISO 8601 format is required.");
        }
        return date;
    }

    /** Parses the input string in the context of the start date. I.e. the start date is used to infer the parts that
     * are missing in the input string. */
    static IsoDate parseInContext(String input, IsoDate start) {
        if (input == null) {
            throw new IllegalArgumentException("Argument input may not be null.");
        }
        if (start == null) {
            throw new IllegalArgumentException("Argument start may not be null.");
        }
        // An empty string means nothing differs from start, so the start object itself is
        // returned; an IsoDateTime whose text before 'T' is empty gets its date this way.
        if (input.isEmpty()) {
            return start;
        }
        IsoDate date = null;
        // The input is read only in the form of start; if start is none of the three subclasses,
        // date stays null and the call fails below.
        if (start instanceof CalendarDate) {
            date = CalendarDate.tryParseRelative(input, (CalendarDate)start);
        }
        else if (start instanceof WeekDate) {
            date = WeekDate.tryParseRelative(input, (WeekDate)start);
        }
        else if (start instanceof OrdinalDate) {
            date = OrdinalDate.tryParseRelative(input, (OrdinalDate)start);
        }
        if (date == null) {
            throw new IllegalArgumentException("Illegal date format. ISO 8601 format is required.");
        }
        return date;
    }

    /** Whether the date is precise down to a single day. */
    abstract boolean hasDayPrecision();

    /** Converts the date in the context of a Time and a TimeZone. The TimeZone is only used if the Time does not
     * specify the offset of a TimeZone. */
    public abstract TimePoint toTimePoint(Time time, TimeZone timeZone);

    /** Ensures that subclasses implement toString. */
    @Override
    public abstract String toString();

    /** This Calendar maintains a TimeZone as well as ensuring that Monday is the first day of the week and that the
     * first week of a year is the week that contains at least four days in that calendar year. */
    static GregorianCalendar newCalendar(Integer offset) {
        return newCalendar(timeZone(offset));
    }

    /** This Calendar maintains a TimeZone as well as ensuring that Monday is the first day of the week and that the
     * first week of a year is the week that contains at least four days in that calendar year. */
    static GregorianCalendar newCalendar(TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        return cal;
    }

    /** This Calendar maintains a TimeZone; its week rules are taken from the given Locale. */
    static GregorianCalendar newCalendar(Integer offset, Locale locale) {
        return newCalendar(timeZone(offset), locale);
    }

    /** This Calendar maintains a TimeZone; its week rules are taken from the given Locale. */
    static GregorianCalendar newCalendar(TimeZone tz, Locale locale) {
        return new GregorianCalendar(tz, locale);
    }


    private static TimeZone timeZone(Integer offset) {
        if (offset == null) {
            throw new IllegalArgumentException("Offset is null.");
        }
        // The offset is in minutes and becomes a zone ID such as GMT+05:30 for 330. The negative
        // branch formats the negated value because -90 / 60 is -1 and -90 % 60 is -30, which would
        // carry minus signs into the digits; negating first gives 90 and so GMT-01:30.
        DecimalFormat dd = new DecimalFormat("00");
        if (offset >= 0) {
            return TimeZone.getTimeZone("GMT+" + dd.format(offset / 60) + ":" + dd.format(offset % 60));
        }
        else {
            return TimeZone.getTimeZone("GMT-" + dd.format(-offset / 60) + ":" + dd.format(-offset % 60));
        }
    }
}
