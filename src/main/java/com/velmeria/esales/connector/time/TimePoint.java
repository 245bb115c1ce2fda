/*
 * Wraps one instant as milliseconds since the UTC epoch and derives every zone- or
 * locale-dependent value on demand. Each arithmetic or extraction method builds a fresh
 * GregorianCalendar for the requested zone, and for the locale where week rules matter. It hands
 * that calendar to Unit or Duration to mutate, then reads the resulting instant back with
 * fromCalendar. Because the calendar is discarded afterwards, no call changes the receiver, and
 * results depend only on millis plus the arguments. Comparison, equality and hashing all use the
 * raw millisecond value, so points built in different zones for the same instant are equal.
 */
package com.velmeria.esales.connector.time;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TimePoint represents a point in time, more specifically a <i>global</i> point in time regardless of time zone. Time
 * points are used for comparisons and for extracting global and local time values in ISO 8601 format.
 * <pre>
 * usage:
 * 
 * {@code
 * ...
 * TimePoint timePoint = TimePoint.now(); // create instance.
 * // get ISO 8601 date and time in a specified time zone, e.g. New York time.
 * IsoDateTime dt = timePoint.dateTime(TimeZone.getTimeZone("America/New_York"));
 * // Get ISO date and time.
 * String date = dt.date().toString();
 * String time = dt.time().toString();
 * 
 * // Add a fixed duration, e.g. 15 minutes.
 * TimePoint in15min = timePoint.forward(Duration.create(15, Unit.MINUTE), TimeZone.getDefault());
 * ...
 * }
 * </pre>
 * The class is immutable.
 * 
 */
public class TimePoint implements Comparable<TimePoint> {

	/**
	 * Fixed UTC zone used by toString, so the formal text does not vary with the JVM setting.
	 */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Captured once when the class is initialised, so later changes to the JVM default zone are
	 * not seen through this constant; toString(false) instead asks TimeZone.getDefault() on every
	 * call.
	 */
	public static final TimeZone LOCAL = TimeZone.getDefault();
	/**
	 * Locale whose week rules weekDate and WeekDate.toTimePoint use for week numbering and the
	 * week year, instead of the default locale.
	 */
	public static final Locale ISO8601 = new Locale("sv", "SE");

	/**
	 * Create a time point for the current time.
	 * 
	 * @return A time point object for the current time.
	 */
	public static TimePoint now() {
		return new TimePoint(System.currentTimeMillis());
	}
	
	/**
	 * Start of the current day in tz: now floored to DAY, which zeroes hour, minute, second and
	 * millisecond in that zone. Locale.ROOT only affects week units, so it changes nothing here.
	 */
	public static TimePoint today(TimeZone tz) {
		return now().floor(Unit.DAY, tz, Locale.ROOT);
	}
	
	/**
	 * Ceils now to DAY in tz, which normally gives midnight at the start of tomorrow. When now
	 * falls exactly on midnight to the millisecond, ceil leaves it unchanged and the result equals
	 * today(tz).
	 */
	public static TimePoint endOfToday(TimeZone tz) {
		return now().ceil(Unit.DAY, tz, Locale.ROOT);
	}

	/**
	 * Create a time point for the specified time in milliseconds. The value is relative to the UTC epoch date
	 * January 1, 1970.
	 * 
	 * @param millis
	 *            The time in milliseconds.
	 * @return A time point object for the time point.
	 */
	public static TimePoint fromMillis(long millis) {
		return new TimePoint(millis);
	}

	/**
	 * Create a time point for the specified time as a <code>java.sql.Date</code>. The value is relative to the UTC
	 * epoch date January 1, 1970.
	 * 
	 * @param date
	 *            The java.sql.Date time point.
	 * @return A time point object for the time point.
	 */
	public static TimePoint fromDate(Date date) {
		return new TimePoint(date.getTime());
	}

	/**
	 * Create a time point for the specified calendar.
	 * 
	 * @param calendar
	 *            The calendar.
	 * @return A time point object for the global time point of the calendar, independently of the calendar's time zone.
	 */
	public static TimePoint fromCalendar(Calendar calendar) {
		return new TimePoint(calendar.getTimeInMillis());
	}

	/**
	 * Parse a date/time string on ISO 8601 format, relative to a specific time zone. The formal specification of ISO
	 * 8601 is found here: <a href="http://www.w3.org/TR/NOTE-datetime">http://www.w3.org/TR/NOTE-datetime</a>. Only a
	 * subset of the formal specification is included in the parser. One peculiarity is the support for accepting week
	 * date notation, e.g. "2014-W03-1" for "2014-W03-1".
	 * 
	 * @param iso
	 *            The string to parse.
	 * @return A time point object for the parsed date/time in the specified time zone.
	 */
	public static TimePoint parse(String iso, TimeZone tz) {
		// Parsing and zone resolution are both delegated to IsoDateTime; this method only chains
		// the two calls.
		return IsoDateTime.parse(iso).toTimePoint(tz);
	}

	/**
	 * The only state. Every calendar, date and time value is recomputed from it, which is what
	 * keeps instances immutable.
	 */
	private final long millis;

	/**
	 * Private so instances come only from the factories, each of which reduces its input to epoch
	 * milliseconds.
	 */
	private TimePoint(long millis) {
		this.millis = millis;
	}

	/**
	 * Returns the smallest time point for the duration that is strictly larger than the receiver.
	 * 
	 * @param amount
	 *            amount of units
	 * @param unit
	 *            interval unit
	 * @param tz
	 *            time zone
	 * @param locale
	 *            locale (especially relevant for different week numbering schemes).
	 * @return time point after the next interval.
	 */
	public TimePoint next(int amount, Unit unit, TimeZone tz, Locale locale) {
		return next(Duration.create(amount, unit), tz, locale);
	}

	/**
	 * Returns the smallest time point for the duration that is strictly larger than the receiver.
	 * 
	 * @param duration
	 *            duration to be added
	 * @param tz
	 *            time zone
	 * @param locale
	 *            locale (especially relevant for different week numbering schemes).
	 * @return time point after the next interval.
	 */
	public TimePoint next(Duration duration, TimeZone tz, Locale locale) {
		// The locale decides the first day of the week, so a week-based duration can land on
		// different instants for different locales.
		Calendar cal = toCalendar(tz, locale);
		// Duration.next mutates cal in place; the receiver's millis are untouched.
		duration.next(cal);
		return fromCalendar(cal);
	}

	/**
	 * Add an interval to the time point by incrementing the smallest unit of the interval by, and increment all larger
	 * units of the interval accordingly, if needed. Larger units are increased until normal value ranges are resumed,
	 * e.g. 60 minutes is increased with an hour, 24 hours is increased with a day etc.
	 * 
	 * @param amount
	 *            amount of units
	 * @param unit
	 *            interval unit
	 * @param tz
	 *            time zone (uses the default locale)
	 * @return time point difference
	 */
	public TimePoint forward(int amount, Unit unit, TimeZone tz) {
		return forward(Duration.create(amount, unit), tz);
	}

	/**
	 * Add an interval to the time point by incrementing the smallest unit of the interval by, and increment all larger
	 * units of the interval accordingly, if needed. Larger units are increased until normal value ranges are resumed,
	 * e.g. 60 minutes is increased with an hour, 24 hours is increased with a day etc.
	 * 
	 * @param duration
	 *            duration to be added
	 * @param tz
	 *            time zone (uses the default locale)
	 * @return time point difference
	 */
	public TimePoint forward(Duration duration, TimeZone tz) {
		// toCalendar(tz) uses the JVM default locale, so week-related steps here follow the
		// default week rules rather than a caller-chosen locale.
		Calendar cal = toCalendar(tz);
		duration.forward(cal);
		return fromCalendar(cal);
	}

	/**
	 * Subtract an interval by decrementing the smallest unit of the interval by, and decrement all larger units of the
	 * interval accordingly, if needed. Larger units are decreased until normal value ranges are resumed, e.g. 60
	 * minutes is decreased with an hour, 24 hours is decreased with a day etc.
	 * 
	 * @param amount
	 *            The difference amount of units.
	 * @param unit
	 *            The units for subtraction.
	 * @param tz
	 *            The time zone (uses the default locale).
	 * @return Time point difference.
	 */
	public TimePoint back(int amount, Unit unit, TimeZone tz) {
		return back(Duration.create(amount, unit), tz);
	}

	/**
	 * Subtract an interval by decrementing the smallest unit of the interval by, and decrement all larger units of the
	 * interval accordingly, if needed. Larger units are decreased until normal value ranges are resumed, e.g. 60
	 * minutes is decreased with an hour, 24 hours is decreased with a day etc.
	 * 
	 * @param duration
	 *            The difference duration.
	 * @param tz
	 *            The time zone (uses the default locale).
	 * @return Time point difference.
	 */
	public TimePoint back(Duration duration, TimeZone tz) {
		Calendar cal = toCalendar(tz);
		duration.back(cal);
		return fromCalendar(cal);
	}

	/**
	 * Return a time point for the floored point in time given the specified period. The following fields will be set to
	 * their smallest values, and all fields smaller than and including the specified unit will be set to zero: week
	 * (with precedence over following), day of month, hour of day, minute, second, and millisecond.
	 * 
	 * @param precision
	 *            The smallest and above fields that will be zeroed or set to smallest value (zero for the calendar
	 *            field values).
	 * @param tz
	 *            The time zone.
	 * @param locale
	 *            The locale.
	 * @return Time point equal to or before this one.
	 */
	public TimePoint floor(Unit precision, TimeZone tz, Locale locale) {
		Calendar cal = toCalendar(tz, locale);
		// Unit.floor works in the calendar's own zone, so the result is the start of the unit as
		// seen in tz. Flooring the same instant to DAY in UTC and in another zone can give
		// different points.
		precision.floor(cal);
		return fromCalendar(cal);
	}

	/**
	 * Return a time point for the ceiled point in time given the specified period. The following fields will be set to
	 * their smallest values, and all fields smaller than and including the specified unit will be set to zero: week
	 * (with precedence over following), day of month, hour of day, minute, second, and millisecond. If the time point
	 * already is floored for the specified unit, then it will not be affected.
	 * 
	 * @param precision
	 *            The smallest and above fields that will be zeroed or set to smallest value (zero for the calendar
	 *            field values).
	 * @param tz
	 *            The time zone.
	 * @param locale
	 *            The locale.
	 * @return Time point equal to or after this one.
	 */
	public TimePoint ceil(Unit precision, TimeZone tz, Locale locale) {
		Calendar cal = toCalendar(tz, locale);
		// Unit.ceil floors first and adds one unit only when flooring moved the time back, so an
		// instant already on a boundary is returned unchanged.
		precision.ceil(cal);
		return fromCalendar(cal);
	}

	/**
	 * Return a time point for the rounded point in time given the specified period. The following fields will be set to
	 * their smallest values, and all fields smaller than and including the specified unit will be set to zero: week
	 * (with precedence over following), day of month, hour of day, minute, second, and millisecond. The rounding action
	 * simply selects the time point with the shortest time span.
	 * 
	 * @param precision
	 *            The smallest and above fields that will be zeroed or set to smallest value (zero for the calendar
	 *            field values).
	 * @param tz
	 *            The time zone.
	 * @param locale
	 *            The locale.
	 * @return Time point at the closest unit boundary.
	 */
	public TimePoint round(Unit precision, TimeZone tz, Locale locale) {
		Calendar cal = toCalendar(tz, locale);
		// Unit.round sends ties to the later boundary: with HOUR, 10:30:00.000 becomes 11:00.
		precision.round(cal);
		return fromCalendar(cal);
	}

	/**
	 * Get a calendar date for this time point in the specified time zone.
	 * 
	 * @param tz
	 *            The time zone.
	 * @return A calendar date for the time point in the specified time zone.
	 */
	public CalendarDate date(TimeZone tz) {
		Calendar cal = toCalendar(tz);
		// Year and day of month come straight from the calendar fields in tz, and the month is
		// converted by Month.fromCalendar. Near midnight the date in tz can differ by one day from
		// the UTC date of the same instant.
		return new CalendarDate(cal.get(Calendar.YEAR), Month.fromCalendar(cal), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Get a week calendar date for this time point in the specified time zone. This method uses the ISO8601 locale for
	 * week date values.
	 * 
	 * @param tz
	 *            The time zone.
	 * @return A week date for this time point in the specified time zone.
	 */
	public WeekDate weekDate(TimeZone tz) {
		// The ISO8601 locale fixes the week rules, so the week number does not depend on the
		// caller's or the JVM's locale.
		Calendar cal = toCalendar(tz, ISO8601);
		// getWeekYear is used rather than Calendar.YEAR because the first or last days of a
		// calendar year can belong to a week of the neighbouring week year. For example, a
		// late-December day may be counted in week 1 of the next year.
		return new WeekDate(cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR),
				Weekday.fromCalendar(cal));
	}

	/**
	 * Get an ordinal date for this time point in the specified time zone.
	 * 
	 * @param tz
	 *            The time zone.
	 * @return An ordinal date for the time point in the specified time zone.
	 */
	public OrdinalDate ordinalDate(TimeZone tz) {
		Calendar cal = toCalendar(tz);
		return new OrdinalDate(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Get a time at the time point in the specified time zone.
	 * 
	 * @param tz
	 *            The time zone.
	 * @return Time at the time point in the specified time zone.
	 */
	public Time time(TimeZone tz) {
		Calendar cal = toCalendar(tz);
		// Offset for this exact instant, so daylight saving is included; a zone at UTC+05:30 gives
		// 19800000 ms.
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
		// Integer division truncates toward zero: 19800000 / 60000 = 330 minutes, and a UTC-03:00
		// zone gives -10800000 / 60000 = -180. Milliseconds of the instant are not carried into
		// Time.
		int offsetInMinutes = offsetInMillis/60000;
		return new Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), offsetInMinutes);
	}

	/**
	 * Get a date/time of ISO 8601 type for the time point in the specified time zone.
	 * 
	 * @param tz
	 *            The time zone.
	 * @return ISO date and time for the time point in the specified time zone.
	 */
	public IsoDateTime dateTime(TimeZone tz) {
		// date and time each build their own calendar from the same millis, so both describe the
		// same instant in tz.
		return new IsoDateTime(date(tz), time(tz));
	}

	/**
	 * Create a calendar from the time point in a specified time zone. In most cases this is handy for converting a time
	 * point to a printable type, such as <code>java.util.Date</code>.
	 * 
	 * @param tz
	 *            The time zone for the calendar.
	 * 
	 * @return A calendar.
	 */
	public GregorianCalendar toCalendar(TimeZone tz) {
		// A new calendar is made on each call and belongs to the caller; the Unit and Duration
		// methods used in this class mutate it freely. Setting millis after construction replaces
		// the current time that the constructor starts with.
		GregorianCalendar cal = new GregorianCalendar(tz);
		cal.setTimeInMillis(millis);
		return cal;
	}

	/**
	 * Create a calendar from the time point in a specified time zone and locale. The locale is important for week
	 * calendar calculations for example.
	 * 
	 * @param tz
	 *            The time zone for the calendar.
	 * @param locale
	 *            The locale for the calendar.
	 * 
	 * @return A calendar.
	 */
	public GregorianCalendar toCalendar(TimeZone tz, Locale locale) {
		// The locale changes only week rules such as the first day of the week; the instant is the
		// same as with the one-argument form.
		GregorianCalendar cal = new GregorianCalendar(tz, locale);
		cal.setTimeInMillis(millis);
		return cal;
	}

	/**
	 * Convert the time point to a <code>java.sql.Date</code> and return the converted date.
	 * 
	 * @return A sql date for the time point.
	 */
	public Date toDate() {
		return new Date(millis);
	}

	/**
	 * Extract the time point value in milliseconds since 1970-01-01T00:00Z.
	 * 
	 * @return The time point in milliseconds.
	 */
	public long toMillis() {
		return millis;
	}

	/**
	 * Compare the difference in time point of two date objects.
	 * 
	 * @param that
	 *            A date that is compared to this date.
	 * 
	 * @see Comparable#compareTo(Object)
	 * 
	 * @return negative integer, zero, or a positive integer as this object is before, equal to, or after the specified
	 *         object.
	 */
	@Override
	public int compareTo(TimePoint that) {
		// Long.compare is used instead of subtracting, since the difference of two longs can
		// overflow and flip the sign, as with Long.MAX_VALUE minus -1.
		return Long.compare(millis, that.millis);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		// Equality delegates to compareTo, so it holds exactly when both points wrap the same
		// millisecond value.
		if (o instanceof TimePoint)
			return compareTo((TimePoint) o) == 0;
		return false;
	}

	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of millis. Equal points always get equal hashes, as
		// equals requires, while instants 2^32 ms apart also share a hash.
		return (int) toMillis();
	}

	@Override
	public String toString() {
		// Always rendered in UTC, so the text is the same whatever the default zone.
		return dateTime(UTC).toString();
	}
	
	/**
	 * Convert the time point to the system time zone <code>yyyy-MM-dd hh.mm.ss</code> (with seconds floored) or UTC
	 * <code>yyyy-MM-ddThh:mm:ssZ</code> to be used when logging timepoints for humans.
	 * 
	 * @param formal
	 *            {@code true} for a UTC ISO 8601 representation, {@code false} for a simplified convenience
	 *            representation.
	 * @return formatted time in the format specified by <code>formal</code>.
	 */
	public String toString(boolean formal) {
		if (formal) {
			return toString();
		} else {
			// Reads the default zone at call time, not the LOCAL constant, so it follows changes
			// made after class loading.
			IsoDateTime dt = dateTime(TimeZone.getDefault());
			// Pads each time field to two digits, so hour 9, minute 5 and second 7 print as
			// "09.05.07" after the date. Seconds are whole because Time holds no milliseconds.
			DecimalFormat df = new DecimalFormat("00");
			return dt.date().toString() + " " + df.format(dt.time().hour()) + "." + df.format(dt.time().minute()) + "." + df.format(dt.time().second());
		}
	}
}
