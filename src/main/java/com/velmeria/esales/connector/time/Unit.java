/*
 * Maps seven calendar granularities to a one-letter symbol and a java.util.Calendar field, and
 * applies them to a caller-owned Calendar. The operations add whole units, floor to the unit's
 * start, and derive ceil and round from a floor plus one add. Every operation mutates the calendar
 * passed in, so that calendar's time zone and locale decide where boundaries fall. forSymbol turns
 * a symbol back into a constant.
 */
package com.velmeria.esales.connector.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Calendar units symbolic and internal representation for the <code>java.util.Calendar</code> types.
 * 
 */
public enum Unit {
	SECOND("s", Calendar.SECOND),
	MINUTE("m", Calendar.MINUTE),
	/**
	 * HOUR_OF_DAY is the 24-hour field, so adding or zeroing it is not affected by AM/PM.
	 */
	HOUR("h", Calendar.HOUR_OF_DAY),
	DAY("d", Calendar.DAY_OF_MONTH),
	/**
	 * WEEK_OF_YEAR is only used by add and displayName; floor finds the week start by walking days
	 * back instead.
	 */
	WEEK("w", Calendar.WEEK_OF_YEAR),
	MONTH("M", Calendar.MONTH),
	YEAR("y", Calendar.YEAR);

	private final String symbol;
	private final int calendarField;

	private Unit(String symbol, int calField) {
		this.symbol = symbol;
		this.calendarField = calField;
	}

	/**
	 * Returns end-user friendly name of the granularity from a calendar instance.
	 * 
	 * @return display name for the calendar at this unit's granularity.
	 */
	public String displayName(Calendar cal) {
		String year = String.valueOf(cal.get(Calendar.YEAR));

		switch (this) {

		case YEAR:
			return year;

		case MONTH:
			// The month name is always English, independent of the calendar's own locale.
			String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.UK);
			return year + " " + month;

		case WEEK:
			// The week is paired with the year it belongs to, so 2014-12-29 in week 1 gives 2015 w1.
			String week = "w" + cal.get(Calendar.WEEK_OF_YEAR);
			return cal.getWeekYear() + " " + week;

		case DAY:
			return format("yyyy-MM-dd", cal);

		case HOUR:
		case MINUTE:
			return format("yyyy-MM-dd HH:mm", cal);

		case SECOND:
			return format("yyyy-MM-dd HH:mm:ss", cal);

		default:
			return format("yyyy-MM-dd HH:mm:ss:SSS", cal);
		}
	}

	/**
	 * Formats the calendar's time in the calendar's own time zone.
	 */
	private static String format(String pattern, Calendar cal) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(cal.getTimeZone());
		return format.format(cal.getTime());
	}

	/**
	 * Add an amount of this unit to the supplied calendar.
	 * 
	 * @param cal
	 *            Calendar.
	 * @param amount
	 *            Amount of units to be added.
	 */
	public void add(Calendar cal, int amount) {
		cal.add(calendarField, amount);
	}

	/**
	 * Floor the supplied calendar to its start time for this unit.
	 * The following fields will be set to their smallest values,
	 * and all fields smaller than and including the specified unit
	 * will be set to zero: week (with precedence over following),
	 * day of month, hour of day, minute, second, and millisecond.
	 * 
	 * @param cal
	 *            Calendar time point.
	 */
	public void floor(Calendar cal) {
		// The cases have no break, so each unit falls through and also clears every smaller field.
		// MONTH on 2014-03-19 10:42:07.123 sets day 1, then zeroes hour, minute, second and
		// millisecond, giving 2014-03-01 00:00:00.000.
		switch (this) {
    		case YEAR: cal.set(Calendar.MONTH, 0);
    		case MONTH: cal.set(Calendar.DAY_OF_MONTH, 1);
    		// The this == WEEK guard stops YEAR and MONTH, which fall through here, from stepping
    		// back to a week start. For WEEK the loop moves back one day at a time, at most six
    		// times, until the day matches the first day of the week taken from the calendar's
    		// locale.
    		case WEEK: if (this == WEEK) while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) cal.add(Calendar.DAY_OF_WEEK, -1);
    		case DAY: cal.set(Calendar.HOUR_OF_DAY, 0);
    		case HOUR: cal.set(Calendar.MINUTE, 0);
    		case MINUTE: cal.set(Calendar.SECOND, 0);
    		case SECOND: cal.set(Calendar.MILLISECOND, 0);
    		default: // Do nothing, only set all fields <= this unit.
		}
	}

	/**
	 * Ceil the supplied calendar to the smallest value that is larger than the supplied calendar start time for this unit.
	 * The following fields will be set to their smallest values,
	 * and all fields smaller than and including the specified unit
	 * will be set to zero: week (with precedence over following),
	 * day of month, hour of day, minute, second, and millisecond.
	 * 
	 * @param cal
	 *            Calendar time point.
	 */
	public void ceil(Calendar cal) {
		// The instant before flooring, kept to tell whether floor moved the time.
		long t = cal.getTimeInMillis();
		floor(cal);
		// Exactly one unit is added only when floor moved back, so a boundary instant stays put.
		// HOUR turns 10:42 into 11:00, and leaves 10:00:00.000 at 10:00.
		if (cal.getTimeInMillis() < t) add(cal, 1);
	}

	/**
	 * Round the supplied calendar to the start time of the closest unit start.
	 * The following fields will be set to their smallest values,
	 * and all fields smaller than and including the specified unit
	 * will be set to zero: week (with precedence over following),
	 * day of month, hour of day, minute, second, and millisecond.
	 * 
	 * @param cal
	 *            Calendar time point.
	 */
	public void round(Calendar cal) {
		long t = cal.getTimeInMillis();
		floor(cal);
		long floor = cal.getTimeInMillis();
		// The next boundary is found by adding one unit to the floored calendar, so the two
		// candidates are the unit starts on either side of t.
		add(cal, 1);
		long ceil = cal.getTimeInMillis();
		// Strict less-than sends ties to the later boundary: with MINUTE, 10:41:30.000 is 30 s
		// from both and becomes 10:42:00.
		if (t - floor < ceil - t ) {
			cal.setTimeInMillis(floor);
		} else {
			cal.setTimeInMillis(ceil);
		}
	}

	/**
	 * Obtain the symbol that represents this interval unit, where
	 * <li>1s = second(s)
	 * <li>1m = minute(s)
	 * <li>1h = hour(s)
	 * <li>1d = day(s)
	 * <li>1w = week(s)
	 * <li>1M = month(s)
	 * <li>1y = year(s)
	 */
	public String symbol() {
		return symbol;
	}

	/**
	 * Parse a character input to retrieve the interval unit. The recognized symbols are:
	 * <li>"s" = second(s)
	 * <li>"m" = minute(s)
	 * <li>"h" = hour(s)
	 * <li>"d" = day(s)
	 * <li>"w" = week(s)
	 * <li>"M" = month(s)
	 * <li>"y" = year(s)
	 * 
	 * @param symbol
	 *            Symbol to parse.
	 * @return The corresponding unit type.
	 */
	public static Unit forSymbol(String symbol) throws UnknownUnitException {
		// A linear, case-sensitive scan, so "m" gives MINUTE while "M" gives MONTH. Null or any
		// other string matches nothing and reaches the throw.
		for (Unit u : Unit.values())
			if (u.symbol.equals(symbol))
				return u;
		throw new UnknownUnitException(symbol);
	}
}
