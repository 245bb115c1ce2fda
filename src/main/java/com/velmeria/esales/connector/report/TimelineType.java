/*
 * Maps a Calendar instant to a comparable slot key, such as an hour label, weekday, day or week
 * number, month, or a timestamp at a chosen Duration resolution. Each constant also reports its
 * slot width as a Duration and, where the set is finite, lists every possible key. parse turns a
 * text definition into one of the five named constants or into a resolution-based type built from
 * an ISO-style duration string. The constructor is private, so the only subclasses are the ones
 * nested here. toString returns the same definition string that parse matches against.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.Duration;
import com.velmeria.esales.connector.time.Month;
import com.velmeria.esales.connector.time.Unit;
import com.velmeria.esales.connector.time.Weekday;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A piece-wise interpretation of time that can be used in time based reports to
 * specify for example if you wish to get report values per hour or per day.
 *
 * @param <S> The type of slots that this timeline has.
 */
public abstract class TimelineType<S extends Comparable<? super S>> {

    /**
     * Timeline with value would be 00:00 - 23:00.
     */
    public static final TimelineType<String> HOUR_OF_DAY = new TimelineType<String>("HOUR_OF_DAY") {
        @Override
        public String slot(Calendar cal) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Zero-padded labels make string order match hour order, for example "09:00" <
            // "10:00". Without the padding, "9:00" would sort after "10:00".
            return intToString(hour);
        }

        @Override
        public Duration resolution() {
            return Duration.create(1, Unit.HOUR);
        }

        @Override
        public List<String> allAvailable() {
            List<String> l = new ArrayList<String>();
            // Produces the 24 labels "00:00" through "23:00" in ascending order, the same strings
            // that slot can return.
            for (int i = 0; i <= 23; i++) {
                l.add(intToString(i));
            }
            return l;
        }
        
        private String intToString(int hour) {
            if (hour < 10) {
                return "0" + hour + ":00";
            } else {
                return hour + ":00";
            }
        }
    };

    /**
     * Timeline with value e.g. MONDAY, TUESDAY, ...
     */
    public static final TimelineType<Weekday> DAY_IN_WEEK = new TimelineType<Weekday>("DAY_IN_WEEK") {
        @Override
        public Weekday slot(Calendar cal) {
            return Weekday.fromCalendar(cal);
        }

        @Override
        public Duration resolution() {
            return Duration.create(1, Unit.DAY);
        }

        @Override
        public List<Weekday> allAvailable() {
            // Copies into a new ArrayList so the caller gets a list it can modify, not the
            // fixed-size view from Arrays.asList.
            return new ArrayList<Weekday>(Arrays.asList(Weekday.values()));
        }
    };

    /**
     * Timeline with values i.e 1, 2, 3, ..., 31.
     */
    public static final TimelineType<Integer> DAY_OF_MONTH = new TimelineType<Integer>("DAY_OF_MONTH") {
        @Override
        public Integer slot(Calendar cal) {
            return cal.get(Calendar.DAY_OF_MONTH);
        }

        @Override
        public Duration resolution() {
            return Duration.create(1, Unit.DAY);
        }

        @Override
        public List<Integer> allAvailable() {
            List<Integer> l = new ArrayList<Integer>();
            for (int i = 1; i <= 31; i++) {
                l.add(i);
            }
            return l;
        }
    };

    /**
     * Timeline with values i.e 1, 2, 3, ..., 53.
     */
    public final static TimelineType<Integer> WEEK_OF_YEAR = new TimelineType<Integer>("WEEK_OF_YEAR") {
        @Override
        public Integer slot(Calendar cal) {
            return cal.get(Calendar.WEEK_OF_YEAR);
        }

        @Override
        public Duration resolution() {
            return Duration.create(1, Unit.WEEK);
        }

        @Override
        public List<Integer> allAvailable() {
            List<Integer> l = new ArrayList<Integer>();
            // 53 covers the highest week number that Calendar.WEEK_OF_YEAR can report in a year.
            for (int i = 1; i <= 53; i++) {
                l.add(i);
            }
            return l;
        }
    };

    /**
     * Timeline with value e.g. JANUARY, FEBRUARY, ...
     */
    public final static TimelineType<Month> MONTH_OF_YEAR = new TimelineType<Month>("MONTH_OF_YEAR") {
        @Override
        public Month slot(Calendar cal) {
            return Month.fromCalendar(cal);
        }

        @Override
        public Duration resolution() {
            return Duration.create(1, Unit.MONTH);
        }

        @Override
        public List<Month> allAvailable() {
            return new ArrayList<Month>(Arrays.asList(Month.values()));
        }
    };


    private final String definition;

    /**
     * Tries the five named definitions first by exact string equality. Any other text is treated
     * as a duration, so "PT1H" yields a Resolution type whose definition is the Duration's own
     * toString. A null argument fails on the first equals call with a NullPointerException.
     */
    public static TimelineType<? extends Comparable> parse(String timelineType) {
        if (timelineType.equals(HOUR_OF_DAY.definition)) {
            return HOUR_OF_DAY;
        } else if (timelineType.equals(DAY_IN_WEEK.definition)) {
            return DAY_IN_WEEK;
        } else if (timelineType.equals(DAY_OF_MONTH.definition)) {
            return DAY_OF_MONTH;
        } else if (timelineType.equals(WEEK_OF_YEAR.definition)) {
            return WEEK_OF_YEAR;
        } else if (timelineType.equals(MONTH_OF_YEAR.definition)) {
            return MONTH_OF_YEAR;
        } else {
            try {
                return create(Duration.parse(timelineType));
            } catch (IllegalArgumentException e) {
                // Replaces the duration parser's message with one that names the whole rejected
                // input.
                throw new IllegalArgumentException("Timeline type " + timelineType + " is not supported.");
            }
        }

    }
    
    /**
     * Every call returns a new Resolution instance. Two calls with equal durations do not yield
     * the same object, unlike the named constants.
     */
    public static TimelineType<DisplayTime> create(Duration resolution) {
    	if (resolution == null) {
    		throw new IllegalArgumentException("Resolution may not be null.");
    	}
    	
    	return new Resolution(resolution);
    }
    
    /**
     * Slot key for resolution timelines: sorted by instant and labelled with a display name. Two
     * keys with the same millis are equal even if their names differ.
     */
    private static final class DisplayTime implements Comparable<DisplayTime> {
    	private final long millis;
    	private final String name;
    	
    	DisplayTime(long millis, String name) {
    		this.millis = millis;
    		this.name = name;
    	}
    	
    	@Override
		public int compareTo(DisplayTime o) {
			return Long.compare(millis, o.millis);
		}
    	
        @Override
        public String toString() {
        	return name;
        }
        
        @Override
        public int hashCode() {
        	// Keeps only the low 32 bits of millis. This stays consistent with equals because
        	// equal keys always share the same millis.
        	return (int) millis;
        }
        
        @Override
        public boolean equals(Object o) {
        	// Equality goes through compareTo, so it agrees with the ordering used when slots are
        	// sorted.
        	return o instanceof DisplayTime && ((DisplayTime)o).compareTo(this) == 0;
        }
    }
    
    private static class Resolution extends TimelineType<DisplayTime> {
        private final Duration res;

        Resolution(Duration res) {
            super(res.toString());
            this.res = res;
        }

        /**
         * The key carries the calendar's exact instant, so ordering and equality follow that
         * instant. The label comes from the resolution's smallest unit via its displayName.
         */
        @Override
        public DisplayTime slot(Calendar cal) {
        	long millis = cal.getTimeInMillis();
        	String name = res.precision().displayName(cal);
        	return new DisplayTime(millis, name);
        }

        @Override
        public Duration resolution() {
            return res;
        }

        @Override
        public List<DisplayTime> allAvailable() {
            // The entire set potentially includes many values, including "holes" in the timeline.
            return null;
        }
    }

    private TimelineType(String definition) {
        this.definition = definition;
    }

    /**
     * Returns the slot this calendar instance is in.
     */
    public abstract S slot(Calendar cal);

    /**
     * Returns this timeline's resolution as a Duration instance.
     */
    public abstract Duration resolution();

    /**
     * Returns a list of all possible slots of this timeline type or null if
     * there is no limited sequence, e.g. for resolution timeline types.
     */
    public abstract List<S> allAvailable();
    
    @Override
    public String toString() {
        return definition;
    }

}
