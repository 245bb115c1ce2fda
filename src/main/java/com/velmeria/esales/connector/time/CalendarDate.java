/*
 * Represents a calendar date at year, month or day precision, and parses it from ISO-style text,
 * with or without '-' separators. tryParseAbsolute reads a complete date. tryParseRelative reads
 * an end date whose precision follows a given start date; omitted leading parts are copied from
 * that start. toTimePoint fills in missing fields with the earliest value and combines the date
 * with an optional time to get an instant.
 */
package com.velmeria.esales.connector.time;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarDate extends IsoDate {

    private static final String YEAR_PTN = "([0-9][0-9][0-9][0-9])";
    private static final String MONTH_PTN = "([0-1][0-9])";
    private static final String DAY_PTN = "([0-3][0-9])";
    private static final String SEP_PTN = "(-?)";

    /**
     * Groups: 1 is year, 4 is month and 7 is day; 2, 3, 5 and 6 are wrappers and separators. Each
     * separator is matched on its own, so "2013-05-17", "20130517" and "2013-0517" all match.
     */
    private static final Pattern ABSOLUTE_PATTERN = Pattern.compile(YEAR_PTN + "(" + SEP_PTN + MONTH_PTN + "(" + SEP_PTN + DAY_PTN + ")?)?");
    /**
     * Groups: 3 is year, 5 is month and 7 is day. Only the day is required, so "17", "06-17" and
     * "2013-06-17" all match.
     */
    private static final Pattern RELATIVE_DAY_PATTERN = Pattern.compile("((" + YEAR_PTN + SEP_PTN + ")?" + MONTH_PTN + SEP_PTN + ")?" + DAY_PTN);
    /**
     * Groups: 2 is the optional year and 4 is the month.
     */
    private static final Pattern RELATIVE_MONTH_PATTERN = Pattern.compile("(" + YEAR_PTN + SEP_PTN + ")?" + MONTH_PTN);
    private static final Pattern RELATIVE_YEAR_PATTERN = Pattern.compile(YEAR_PTN);
    
    static CalendarDate tryParseAbsolute(String input) {
    	Matcher matcher = ABSOLUTE_PATTERN.matcher(input);
    	// A match alone does not guarantee a valid date. DAY_PTN allows 00 to 39, so "2013-05-35"
    	// matches and the constructor then throws IllegalArgumentException.
    	if (matcher.matches()) {
    		String group = matcher.group(1);
    		Integer year = Integer.parseInt(group);
    		
    		group = matcher.group(4);
    		Month month = group == null ? null : Month.fromNumber(Integer.parseInt(group));
    		
    		group = matcher.group(7);
    		Integer day = group == null ? null : Integer.parseInt(group);
    		
    		return new CalendarDate(year, month, day);
    	}
    	
    	return null;	
    }
    
    /**
     * The start's precision picks the pattern. For example, start 2013-05-10 with input "17" gives
     * 2013-05-17, "06-02" gives 2013-06-02, and a bare year is not accepted at day precision.
     * Returns null when the input does not fit.
     */
    static CalendarDate tryParseRelative(String input, CalendarDate start) {
    	if (start.day() != null) {
    		Matcher matcher = RELATIVE_DAY_PATTERN.matcher(input);
    		if (matcher.matches()) {
    			String group = matcher.group(3);
    			Integer year = group == null ? start.year() : Integer.parseInt(group);
    			
    			group = matcher.group(5);
    			Month month = group == null ? start.month() : Month.fromNumber(Integer.parseInt(group));
    			
    			group = matcher.group(7);
    			Integer day = Integer.parseInt(group);
    			
    			return new CalendarDate(year, month, day);
    		}
    	} else if (start.month() != null) {
    		Matcher matcher = RELATIVE_MONTH_PATTERN.matcher(input);
    		if (matcher.matches()) {
    			String group = matcher.group(2);
    			Integer year = group == null ? start.year() : Integer.parseInt(group);
    			
    			group = matcher.group(4);
    			Month month = Month.fromNumber(Integer.parseInt(group));
    			
    			return new CalendarDate(year, month, null);
    		}
    	} else {
    		Matcher matcher = RELATIVE_YEAR_PATTERN.matcher(input);
    		if (matcher.matches()) {
    			String group = matcher.group(1);
    			Integer year = Integer.parseInt(group);
    			
    			return new CalendarDate(year, null, null);
    		}
    	}
    	
    	return null;
    }

    private final Integer year;
    private final Month month;
    private final Integer day;

    /**
     * Month without day and year alone are both allowed. The day is checked only against 1 to 31,
     * not against the month's length, so day 31 is accepted for any month.
     */
    public CalendarDate(Integer year, Month month, Integer day) {
        if (year == null) {
            throw new IllegalArgumentException("Year may not be null.");
        } else if (day != null && month == null) {
            throw new IllegalArgumentException("Month may not be null when day is non-null.");
        } else if (day != null && (day < 1 || day > 31)) {
            throw new IllegalArgumentException("Day must be in the range 1-31.");
        }

        this.year = year;
        this.month = month;
        this.day = day;
    }
    
    public Integer year() {
    	return year;
    }
    
    public Month month() {
    	return month;
    }
    
    public Integer day() {
    	return day;
    }
    
    @Override
    boolean hasDayPrecision() {
    	return day != null;
    }
    
    @Override
    public String toString() {
        // Output always uses '-' separators and a four-digit year, whatever form was parsed. For
        // example, "20130517" prints as "2013-05-17".
        DecimalFormat dddd = new DecimalFormat("0000");
        DecimalFormat dd = new DecimalFormat("00");
        StringBuilder sb = new StringBuilder();
        sb.append(dddd.format(year));
        if (month != null) {
            sb.append('-').append(dd.format(month.number()));
            if (day != null) {
                sb.append('-').append(dd.format(day));
            }
        }
        return sb.toString();
    }

    @Override
    public TimePoint toTimePoint(Time t, TimeZone tz) {
        if (tz == null) {
            throw new IllegalArgumentException("Time zone may not be null.");
        }

        // With no time given, the date maps to midnight.
        if (t == null) {
            t = new Time(0, 0, 0, null);
        }

        // A fixed offset carried by the time takes priority over the zone argument.
        GregorianCalendar cal = t.offset() != null ? IsoDate.newCalendar(t.offset()) : IsoDate.newCalendar(tz);

        int year = this.year;
        // Missing parts take their earliest value. For example, year-only 2013 becomes January 1,
        // 2013 at 00:00:00.
        int month = this.month != null ? this.month.toCalendarMonth() : Month.JANUARY.toCalendarMonth();
        int day = this.day != null ? this.day : 1;
        int hour = t.hour() != null ? t.hour() : 0;
        int minute = t.minute() != null ? t.minute() : 0;
        int second = t.second() != null ? t.second() : 0;

        cal.set(year, month, day, hour, minute, second);
        // Calendar.set with date and time fields leaves MILLISECOND untouched, so it is cleared
        // here to make the instant a whole second.
        cal.set(Calendar.MILLISECOND, 0);

        return TimePoint.fromMillis(cal.getTimeInMillis());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarDate that = (CalendarDate) o;

        if (day != null ? !day.equals(that.day) : that.day != null) return false;
        if (month != that.month) return false;
        if (year != null ? !year.equals(that.year) : that.year != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, using the usual multiply-by-31
        // scheme.
        int result = year != null ? year.hashCode() : 0;
        result = 31 * result + (month != null ? month.hashCode() : 0);
        result = 31 * result + (day != null ? day.hashCode() : 0);
        return result;
    }
    
}
