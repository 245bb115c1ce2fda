/*
 * Holds an ISO 8601 ordinal date, a year with an optional day of the year, and turns it into an
 * instant. Absolute parsing accepts YYYY, YYYY-DDD or YYYYDDD. Relative parsing reads only what a
 * start date of the same precision lets the input omit: a day-precision start allows just the day,
 * and a year-only start needs a full year. toTimePoint sets year and day of year on a calendar
 * chosen by the time's offset or, failing that, the given zone.
 */
package com.velmeria.esales.connector.time;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Corresponds to dates in the format YYYY-DDD. The year is an integer between 0000 and 9999 and the day is an integer
 * between 1 and 366.
 */
public class OrdinalDate extends IsoDate {

    private static final String YEAR_PTN = "([0-9][0-9][0-9][0-9])"; // [0000..9999]
    private static final String DAY_PTN  = "([0-3][0-9][0-9])";      // [001..365,366]
    private static final String SEP_PTN  = "(" + "-?" + ")";

    /**
     * Groups: 1 year, 3 separator, 4 day. "2014" leaves group 4 null (year only); "2014-045" and
     * "2014045" both give day 45.
     */
    private static final Pattern ABSOLUTE_PATTERN =
        Pattern.compile(
            YEAR_PTN +
            "(" + // 2
            SEP_PTN + // 3
            DAY_PTN + // 4
            ")?"
        );

    /**
     * Groups: 2 year, 3 separator, 4 day. The year with its separator is optional, so with start
     * 2014-100 the input "050" gives 2014-050 and "2015-010" gives 2015-010.
     */
    private static final Pattern RELATIVE_DAY_PATTERN =
        Pattern.compile(
            "(" + // 1
            YEAR_PTN + // 2
            SEP_PTN + // 3
            ")?"
            + DAY_PTN // 4
        );

    private static final Pattern RELATIVE_YEAR_PATTERN = Pattern.compile(YEAR_PTN);

    static OrdinalDate tryParseAbsolute(String input) {
        Matcher matcher = ABSOLUTE_PATTERN.matcher(input);
        if (matcher.matches()) {
            String group = matcher.group(1);
            Integer year = Integer.parseInt(group);
            group = matcher.group(4);
            // The regex admits 000 and 367 to 399; for those the constructor throws
            // IllegalArgumentException instead of this method returning null.
            Integer day = group == null ? null : Integer.parseInt(group);
            return new OrdinalDate(year, day);
        }
        return null;
    }

    static OrdinalDate tryParseRelative(String input, OrdinalDate start) {
        // The input must have the start's precision: a day-precision start expects a day, and a
        // year-only start expects exactly four year digits.
        if (start.dayOfYear() != null) {
            Matcher matcher = RELATIVE_DAY_PATTERN.matcher(input);
            if (matcher.matches()) {
                String group = matcher.group(2);
                Integer year = group == null ? start.year() : Integer.parseInt(group);
                group = matcher.group(4);
                Integer day = Integer.parseInt(group);
                return new OrdinalDate(year, day);
            }
        }
        else {
            Matcher matcher = RELATIVE_YEAR_PATTERN.matcher(input);
            if (matcher.matches()) {
                String group = matcher.group(1);
                Integer year = Integer.parseInt(group);
                return new OrdinalDate(year, null);
            }
        }
        return null;
    }

    private final Integer year;
    private final Integer dayOfYear;

    public OrdinalDate(Integer year, Integer dayOfYear) {
        if (year == null) {
            throw new IllegalArgumentException("Year may not be null.");
        }
        if (dayOfYear != null && (dayOfYear < 1 || dayOfYear > 366)) {
            throw new IllegalArgumentException("Day of year must be in the range 1-366.");
        }
        this.year = year;
        this.dayOfYear = dayOfYear;
    }

    public Integer year() {
        return year;
    }

    public Integer dayOfYear() {
        return dayOfYear;
    }

    @Override
    boolean hasDayPrecision() {
        return dayOfYear != null;
    }

    @Override
    public String toString() {
        DecimalFormat dddd = new DecimalFormat("0000");
        DecimalFormat ddd = new DecimalFormat("000");
        StringBuilder sb = new StringBuilder();
        sb.append(dddd.format(year));
        if (dayOfYear != null) {
            // Output always uses the hyphen and zero padding, so "2014045" prints as "2014-045"
            // and year 5 prints as "0005".
            sb.append('-').append(ddd.format(dayOfYear));
        }
        return sb.toString();
    }

    @Override public TimePoint toTimePoint(Time t, TimeZone tz) {
        if (t == null) {
            // No time means midnight with no offset, so the zone argument then chooses the
            // calendar.
            t = new Time(0, 0, 0, null);
        }
        // A time's own offset wins over tz; tz is used only when the time carries none.
        GregorianCalendar cal = t.offset() != null ? newCalendar(t.offset()) : newCalendar(tz);
        int year = this.year;
        // Absent parts default to their first value: day 1, then 0 for hour, minute and second. A
        // year-only date thus maps to January 1 at 00:00:00.
        int day = dayOfYear != null ? dayOfYear : 1;
        int hour = t.hour() != null ? t.hour() : 0;
        int minute = t.minute() != null ? t.minute() : 0;
        int second = t.second() != null ? t.second() : 0;
        cal.set(Calendar.YEAR, year);
        // Setting DAY_OF_YEAR last among the date fields makes the calendar resolve the date from
        // year and day of year, not from the month and day it took from the current time. With the
        // default lenient calendar, day 366 of a non-leap year rolls into January 1 of the next
        // year.
        cal.set(Calendar.DAY_OF_YEAR, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // The new calendar starts at the current instant, so the milliseconds must be cleared or
        // they would leak into the result.
        cal.set(Calendar.MILLISECOND, 0);
        return TimePoint.fromMillis(cal.getTimeInMillis());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrdinalDate that = (OrdinalDate)o;

        // Two ordinal dates are equal when year and day match; a missing day matches only another
        // missing day.
        if (dayOfYear != null ? !dayOfYear.equals(that.dayOfYear) : that.dayOfYear != null) return false;
        if (year != null ? !year.equals(that.year) : that.year != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = year != null ? year.hashCode() : 0;
        result = 31 * result + (dayOfYear != null ? dayOfYear.hashCode() : 0);
        return result;
    }
}
