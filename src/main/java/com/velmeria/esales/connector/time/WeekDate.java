/*
 * Holds an ISO 8601 week date with a required year and an optional week and weekday; the
 * constructor rejects a day without a week. tryParseAbsolute parses the full text form.
 * tryParseRelative parses a shorter form whose missing leading parts come from a start date, with
 * the start's precision choosing what is accepted. toTimePoint fills missing parts with week 1,
 * Monday and midnight, and resolves them with a calendar using TimePoint.ISO8601 week rules.
 */
package com.velmeria.esales.connector.time;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeekDate extends IsoDate {
	
	private static final String YEAR_PTN = "([0-9][0-9][0-9][0-9])";
	private static final String WEEK_PTN = "W([0-5][0-9])";
	private static final String DAY_PTN = "([1-7])";
	private static final String SEP_PTN = "(-?)";
	/**
	 * Groups are 1 year, 4 week and 7 day, with 3 and 6 the separators. Each separator is optional
	 * on its own, so "2014-W03-1", "2014W031" and "2014-W031" all match.
	 */
	private static final Pattern ABSOLUTE_PATTERN = Pattern.compile(
			YEAR_PTN +
			"(" + SEP_PTN + WEEK_PTN +
			"(" + SEP_PTN + DAY_PTN + ")?" +
			")?");
	/**
	 * Groups are 3 year, 5 week and 7 day. Only the day is mandatory, and a year is accepted only
	 * when a week follows it.
	 */
	private static final Pattern RELATIVE_DAY_PATTERN = Pattern.compile("(("+ YEAR_PTN + SEP_PTN + ")?" + WEEK_PTN + SEP_PTN + ")?" + DAY_PTN);
	private static final Pattern RELATIVE_WEEK_PATTERN = Pattern.compile("(" + YEAR_PTN + SEP_PTN + ")?" + WEEK_PTN);
	private static final Pattern RELATIVE_YEAR_PATTERN = Pattern.compile(YEAR_PTN);
	
	static WeekDate tryParseAbsolute(String input ) {
		Matcher matcher = ABSOLUTE_PATTERN.matcher(input);
		if (matcher.matches()) {
			// The pattern lets week text 00 to 59 through, but the constructor throws
			// IllegalArgumentException outside 1 to 53, so "2014-W00" throws rather than returning
			// null.
			String group = matcher.group(1);
			Integer year = Integer.parseInt(group);
			group = matcher.group(4);
			Integer week = group == null ? null : Integer.parseInt(group);
			group = matcher.group(7);
			Weekday day = group == null ? null : Weekday.fromNumber(Integer.parseInt(group));
			return new WeekDate(year, week, day);
		}
		return null;
	}
	
	static WeekDate tryParseRelative(String input, WeekDate start) {
		// The start's precision picks the pattern. With start 2014-W03-1, "5" gives 2014-W03-5 and
		// "W05-2" gives 2014-W05-2. With start 2014-W03, "W10" gives 2014-W10. A start holding
		// only a year accepts only another year.
		if (start.dayOfWeek() != null) {
			Matcher matcher = RELATIVE_DAY_PATTERN.matcher(input);
			if (matcher.matches()) {
				String group = matcher.group(3);
				Integer year = group == null ? start.year() : Integer.parseInt(group);
				group = matcher.group(5);
				Integer week = group == null ? start.week() : Integer.parseInt(group);
				group = matcher.group(7);
				Weekday day = Weekday.fromNumber(Integer.parseInt(group));
				return new WeekDate(year, week, day);
			}
		} else if (start.week() != null) {
			Matcher matcher = RELATIVE_WEEK_PATTERN.matcher(input);
			if (matcher.matches()) {
				String group = matcher.group(2);
				Integer year = group == null ? start.year() : Integer.parseInt(group);
				group = matcher.group(4);
				Integer week = Integer.parseInt(group);
				return new WeekDate(year, week, null);
			}
		} else {
			Matcher matcher = RELATIVE_YEAR_PATTERN.matcher(input);
			if (matcher.matches()) {
				String group = matcher.group(1);
				Integer year = Integer.parseInt(group);
				return new WeekDate(year, null, null);
			}
		}
		return null;
	}

	private final Integer year;
	private final Integer week;
	private final Weekday dayOfWeek;

	public WeekDate(Integer year, Integer week, Weekday dayOfWeek) {
		if (null == year) {
			throw new IllegalArgumentException("Year may not be null.");
		}
		if (week != null && (week < 1 || week > 53)) {
			throw new IllegalArgumentException("Week must be in the range 1-53.");
		}
		if (dayOfWeek != null && week == null) {
			throw new IllegalArgumentException("Week may not be null when day of week is specified.");
		}
		this.year = year;
		this.week = week;
		this.dayOfWeek = dayOfWeek;
	}

	public Integer year() {
		return year;
	}

	public Integer week() {
		return week;
	}

	public Weekday dayOfWeek() {
		return dayOfWeek;
	}

	@Override
	boolean hasDayPrecision() {
		return dayOfWeek != null;
	}

	@Override
	public String toString() {
		// The output always uses dashes and a four-digit year, whichever separator form was
		// parsed; year 2014 with week 3 gives "2014-W03".
		DecimalFormat dddd = new DecimalFormat("0000");
		DecimalFormat dd = new DecimalFormat("00");
		StringBuilder sb = new StringBuilder();
		sb.append(dddd.format(year));
		if (week != null) {
			sb.append("-W").append(dd.format(week));
			if (dayOfWeek != null) {
				sb.append('-').append(dayOfWeek.number());
			}
		}
		return sb.toString();
	}

	@Override
	public TimePoint toTimePoint(Time t, TimeZone tz) {
		if (t == null) {
			t = new Time(0, 0, 0, null);
		}
		// An offset given in the time takes precedence over tz. A missing time means midnight with
		// no offset, so tz is used.
		GregorianCalendar cal = t.offset() != null ? newCalendar(t.offset(), TimePoint.ISO8601) : newCalendar(tz, TimePoint.ISO8601);
		
		int year = this.year;
		int week = this.week != null ? this.week : 1;
		int day = dayOfWeek != null ? dayOfWeek.toCalendarDayOfWeek() : Weekday.MONDAY.toCalendarDayOfWeek();
		int hour = t.hour() != null ? t.hour() : 0;
		int minute = t.minute() != null ? t.minute() : 0;
		int second = t.second() != null ? t.second() : 0;

		// setWeekDate reads the week numbering from the calendar's locale, which is why the
		// calendar is built with TimePoint.ISO8601.
		cal.setWeekDate(year, week, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		// Milliseconds are forced to 0 so the result lies exactly on a whole second.
		cal.set(Calendar.MILLISECOND, 0);
		return TimePoint.fromMillis(cal.getTimeInMillis());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WeekDate weekDate = (WeekDate) o;

		// Weekdays are compared by reference.
		if (dayOfWeek != weekDate.dayOfWeek) return false;
		if (week != null ? !week.equals(weekDate.week) : weekDate.week != null) return false;
		if (year != null ? !year.equals(weekDate.year) : weekDate.year != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = year != null ? year.hashCode() : 0;
		result = 31 * result + (week != null ? week.hashCode() : 0);
		result = 31 * result + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
		return result;
	}
}
