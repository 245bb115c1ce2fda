/*
 * Models an ISO 8601 interval in one of three forms: start and end, start and duration, or
 * duration and end. The named factories build common calendar periods as a start plus a Duration.
 * parse splits text at its single '/' and lets a leading P mark which side is the duration.
 * Missing points and durations are not stored but derived on demand in a caller's TimeZone. start
 * and end move the known point back or forward by the duration, and the duration comes from the
 * millisecond distance between the two points.
 */
package com.velmeria.esales.connector.time;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <b>An interval represents a period between two dates.</b>
 *
 * It is specified by a start and an end point or by one end point and a duration.
 */
public class TimeInterval {

    /**
     * Creates an interval that represents the given year.
     *
     * @param year, e.g. 2014.
     * @return an interval starting on January 1st of the year and lasting one year.
     */
    public static TimeInterval year(int year) {
        // The start has no time, so its instant depends on the zone given later to start or end.
        return create(
            new IsoDateTime(
                new CalendarDate(year, Month.JANUARY, 1),
                null
            ),
            Duration.create(1, Unit.YEAR)
        );
    }

    /**
     * Creates an interval that represents the given quarter.
     *
     * @param year, e.g. 2014.
     * @param quarter of the year.
     * @return an interval starting on the first day of the quarter and lasting three months.
     */
    public static TimeInterval quarter(int year, int quarter) {
        // Month.forStartOfQuarter decides which month opens the quarter; the interval then runs
        // three months from its first day.
        Month month = Month.forStartOfQuarter(quarter);
        return create(
            new IsoDateTime(
                new CalendarDate(year, month, 1),
                null
            ),
            Duration.create(3, Unit.MONTH)
        );
    }

    /**
     * Creates an interval that represents the given month.
     *
     * @param year, e.g. 2014.
     * @param month, from Month's enum.
     * @return an interval starting on the first day of the month and lasting one month.
     */
    public static TimeInterval month(int year, Month month) {
        return create(
            new IsoDateTime(
                new CalendarDate(year, month, 1),
                null
            ),
            Duration.create(1, Unit.MONTH)
        );
    }

    /**
     * Creates an interval that represents the given week.
     *
     * @param year, e.g. 2014.
     * @param week of the year.
     * @param locale from which the first day of the week (e.g. Monday) is determined.
     * @return an interval starting on the first day of the week and lasting one week.
     */
    public static TimeInterval week(int year, int week, Locale locale) {
        // Unlike IsoDate's own calendars, this one takes its week numbering and first weekday from
        // locale, so the same week number can begin on different dates for different locales.
        Calendar calendar = Calendar.getInstance(TimePoint.UTC, locale);
        calendar.setWeekDate(year, week, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Only the UTC date of the computed week start is kept. The interval's start has no time,
        // so the zone passed later fixes the actual instant.
        CalendarDate date = TimePoint.fromCalendar(calendar).date(TimePoint.UTC);

        return create(
            new IsoDateTime(date, null),
            Duration.create(1, Unit.WEEK)
        );
    }

    /**
     * Creates an interval that represents the given day.
     *
     * @param year, e.g. 2014.
     * @param month, from Month enum.
     * @param day, of the month
     * @return an interval starting at midnight of the day and lasting one day.
     */
    public static TimeInterval day(int year, Month month, int day) {
        // Unlike the other factories, this start carries an explicit 00:00:00 time without an
        // offset, so the zone passed later still decides the instant.
        return create(
            new IsoDateTime(
                new CalendarDate(year, month, day),
                new Time(0, 0, 0, null)
            ),
            Duration.create(1, Unit.DAY)
        );
    }

    /**
     * Compute current day.
     *
     * @param tz, the underlying timezone.
     * @return an interval starting today in the given time zone and lasting one day.
     */
    public static TimeInterval today(TimeZone tz) {
        return create(TimePoint.today(tz).dateTime(tz), Duration.create(1, Unit.DAY));
    }

    /**
     * Creates an interval that starts at 'start' and ends at 'end'.
     *
     * @param start, the beginning of the interval.
     * @param end, the end of the interval.
     * @return the interval between start and end.
     */
    public static TimeInterval create(IsoDateTime start, IsoDateTime end) {
        return new TimeInterval(start, end, null);
    }

    /**
     * Creates an interval that starts at 'start' and ends after the interval described by 'duration'.
     *
     * @param start, the beginning of the interval.
     * @param duration, the duration of the interval.
     * @return the interval starting at start and lasting duration.
     */
    public static TimeInterval create(IsoDateTime start, Duration duration) {
        return new TimeInterval(start, null, duration);
    }

    /**
     * Creates an interval that lasts 'duration' and ends at 'end'.
     *
     * @param duration, the duration of the interval.
     * @param end, the end of the interval.
     * @return the interval lasting duration and ending at end.
     */
    public static TimeInterval create(Duration duration, IsoDateTime end) {
        return new TimeInterval(null, end, duration);
    }

    /**
     * Parses an ISO representation of an interval.
     *
     * @param iso, the ISO string that specifies the interval.
     * @return a TimeInterval represented by the given Iso string.
     */
    public static TimeInterval parse(String iso) {
        // Exactly one '/' is required; a string with none or several throws.
        int ix = iso.indexOf('/');
        if (ix == -1 || ix != iso.lastIndexOf('/')) {
            throw new IllegalArgumentException("Illegal format. Wrong number of '/' for a range.");
        }

        String firstPart = iso.substring(0, ix);
        String lastPart  = iso.substring(ix + 1);
        IsoDateTime start = null;
        IsoDateTime end = null;
        Duration duration = null;

        // The left part is tested for P first, so a duration on the left wins. A string with no P
        // on either side is read as start/end.
        if (firstPart.startsWith("P")) {
            duration = Duration.parse(firstPart);
            end = IsoDateTime.parse(lastPart);
        }
        else if (lastPart.startsWith("P")) {
            start = IsoDateTime.parse(firstPart);
            duration = Duration.parse(lastPart);
        }
        else {
            start = IsoDateTime.parse(firstPart);
            // The end is read against the start, so missing parts come from it. An end of "T12:30"
            // after a start of 2014-05-01T10:00 reuses the start's date, and an end without 'T' is
            // refused when the start has a time.
            end = IsoDateTime.parseInContext(lastPart, start);
        }
        return new TimeInterval(start, end, duration);
    }

    private final IsoDateTime start;
    private final IsoDateTime end;
    private final Duration duration;

    /**
     * Factories and parse pass two of the three parts and null for the third; the constructor does
     * not check which ones are present.
     */
    private TimeInterval(IsoDateTime start, IsoDateTime end, Duration duration) {
        this.start = start;
        this.end = end;
        this.duration = duration;
    }

    public TimePoint start(final TimeZone tz) {
        if (start != null) {
            return start.toTimePoint(tz);
        }
        else {
            // With no stored start, the start is derived by moving the resolved end back by the
            // duration, with tz passed along.
            return end.toTimePoint(tz).back(duration, tz);
        }
    }

    public TimePoint end(final TimeZone tz) {
        if (end != null) {
            return end.toTimePoint(tz);
        }
        else {
            return start.toTimePoint(tz).forward(duration, tz);
        }
    }

    public Duration duration(final TimeZone tz) {
        if (duration != null) {
            return duration;
        }
        else {
            // Without a stored duration, the duration is derived from the millisecond gap between
            // the resolved end and start, so it depends on tz.
            return Duration.fromMillis(toMillis(tz));
        }
    }

    @Override
    public int hashCode() {
        // Summing the parts' hashes gives equal hashes to equal intervals of the same form.
        return (start!=null?start.hashCode():0) + (end!=null?end.hashCode():0) + (duration!=null?duration.hashCode():0);
    }

    @Override
    public boolean equals(final Object o) {
        // Only the pair that this interval stores is compared. An interval given by start and end
        // therefore never equals one given by start and duration, even when they cover the same
        // span.
        if (o instanceof TimeInterval) {
            TimeInterval that = (TimeInterval)o;
            if (start != null && end != null) {
                return this.start.equals(that.start) && this.end.equals(that.end);
            }
            else if (start != null && duration != null) {
                return this.start.equals(that.start) && this.duration.equals(that.duration);
            }
            else if (duration != null && end != null) {
                return this.duration.equals(that.duration) && this.end.equals(that.end);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (start != null && end != null) {
            sb.append(start).append("/").append(end);
        }
        else if (start != null && duration != null) {
            sb.append(start).append("/").append(duration);
        }
        else if (duration != null && end != null) {
            sb.append(duration).append("/").append(end);
        }
        else{
            // Reached only when fewer than two parts are set; then the duration alone is printed.
            sb.append(duration);
        }
        return sb.toString();
    }

    public long toMillis(TimeZone tz) {
        // Both points are resolved in the same zone; the result is negative when end lies before
        // start.
        return end(tz).toMillis() - start(tz).toMillis();
    }
}
