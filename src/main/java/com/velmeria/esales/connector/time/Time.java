/*
 * Parses, holds and prints an ISO 8601 time of day: a required hour, optional minute and second,
 * and an optional UTC offset kept in minutes. parse reads a full time on its own. parseInContext
 * reads a later time against a start time, requiring the same precision and taking missing leading
 * fields and the offset from start. Both share parseOffset, which reads the offset groups at fixed
 * distances from a base group number, so the regex layouts and those numbers must change together.
 * toString always prints colons and turns offset 0 into Z.
 */
package com.velmeria.esales.connector.time;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time of day in ISO 8601 format with optional minutes, seconds and UTC offset.
 * Used in conjunction with one of the IsoDate subclasses to form a full date and time representation.
 */
public class Time {

    private static final String HOUR_PTN   = "([0-2][0-9])"; // values above 23 are not rejected
    /**
     * Like hours, minutes and seconds are limited only by these digit classes; the constructor
     * checks that hour is present and checks no ranges.
     */
    private static final String MINUTE_PTN = "([0-6][0-9])";
    private static final String SECOND_PTN = "([0-6][0-9])";

    private static final String SEP_PTN  = "(:?)";

    /**
     * Group numbers relative to the start of the offset: +0 whole offset (Z or signed), +1 signed
     * form, +2 sign, +3 hour, +4 optional minute part, +5 separator, +6 minute. The base is 8 in
     * ABSOLUTE_PATTERN and RELATIVE_SECOND_PATTERN, 5 in RELATIVE_MINUTE_PATTERN and 2 in
     * RELATIVE_HOUR_PATTERN.
     */
    private static final String OFFSET_PTN =
        "(" + // 1
        "Z|(" + // 2
        "(" + // 3
        "[\\+-]" +
        ")" +
        "([0-1][0-9])" + // 4
        "(" + // 5
        SEP_PTN + // 6
        MINUTE_PTN + // 7
        ")?" +
        ")" +
        ")";

    /**
     * Each separator is optional on its own, so "12", "1230", "12:30:45", "123045" and also
     * "12:3045" match. Seconds are allowed only after minutes.
     */
    private static final Pattern ABSOLUTE_PATTERN =
        Pattern.compile(
            HOUR_PTN + // 1
            "(" + // 2
            SEP_PTN + // 3
            MINUTE_PTN + // 4
            "(" + // 5
            SEP_PTN + // 6
            SECOND_PTN + // 7
            ")?" +
            ")?" +
            OFFSET_PTN + "?" // 8
        );


    /**
     * Groups: 3 hour, 5 minute, 7 second, offset from 8. Minute and second are required and hour
     * is optional. With start 10:00:00 the input "31:15" backtracks to minute 31 and second 15,
     * giving 10:31:15, while "103115" sets all three.
     */
    private static final Pattern RELATIVE_SECOND_PATTERN =
        Pattern.compile(
            "((" + HOUR_PTN + SEP_PTN + ")?" + MINUTE_PTN + SEP_PTN + ")" + SECOND_PTN + OFFSET_PTN + "?"
        );

    /**
     * Groups: 2 hour, 4 minute, offset from 5; "45" alone keeps start's hour.
     */
    private static final Pattern RELATIVE_MINUTE_PATTERN =
        Pattern.compile(
            "(" + HOUR_PTN + SEP_PTN + ")?" + MINUTE_PTN + OFFSET_PTN + "?"
        );

    private static final Pattern RELATIVE_HOUR_PATTERN =
            Pattern.compile(
                HOUR_PTN + OFFSET_PTN + "?"
            );

    /** Parses the given input string in ISO 8601 format. If the string is not valid, IllegalArgumentException is
     * thrown. If the string is empty, null is returned. */
    public static Time parse(String input) {
        if (input == null) {
            throw new IllegalArgumentException("Argument input is null.");
        }
        if (input.isEmpty()) {
            return null;
        }
        Matcher matcher = ABSOLUTE_PATTERN.matcher(input);
        if (matcher.matches()) {
            String group = matcher.group(1);
            Integer hour = Integer.parseInt(group);

            group = matcher.group(4);
            Integer minute = group == null ? null : Integer.parseInt(group);

            group = matcher.group(7);
            Integer second = group == null ? null : Integer.parseInt(group);

            // No offset in the text gives null here, so the zone is left to whatever later
            // converts the time.
            Integer offset = parseOffset(matcher, 8, null);

            return new Time(hour, minute, second, offset);
        }
        throw new IllegalArgumentException("Illegal time format. ISO 8601 format required.");
    }


    /** Parses the input string in the context of the parameter start time meaning that start is used to infer missing
     * components of the input string. The input must have the same precision as the start time. */
    public static Time parseInContext(String input, Time start) {
        // Precision follows start: if start has seconds the input must end with seconds, if it has
        // only minutes the input must end with minutes, otherwise it gives just an hour.
        if (start.second() != null) {
            Matcher matcher = RELATIVE_SECOND_PATTERN.matcher(input);
            if (matcher.matches()) {
                String group = matcher.group(3);
                Integer hour = group == null ? start.hour() : Integer.parseInt(group);
                group = matcher.group(5);
                Integer minute = group == null ? start.minute() : Integer.parseInt(group);
                group = matcher.group(7);
                Integer second = Integer.parseInt(group);
                // An omitted offset inherits start's, so with start 10:00:00+02:00 the input
                // "12:00:00" yields offset 120.
                Integer offset = parseOffset(matcher, 8, start.offset());
                return new Time(hour, minute, second, offset);
            }
        }
        else if (start.minute() != null) {
            Matcher matcher = RELATIVE_MINUTE_PATTERN.matcher(input);
            if (matcher.matches()) {
                String group = matcher.group(2);
                Integer hour = group == null ? start.hour() : Integer.parseInt(group);
                group = matcher.group(4);
                Integer minute = Integer.parseInt(group);
                Integer offset = parseOffset(matcher, 5, start.offset());
                return new Time(hour, minute, null, offset);
            }
        }
        else {
            Matcher matcher = RELATIVE_HOUR_PATTERN.matcher(input);
            if (matcher.matches()) {
                String group = matcher.group(1);
                Integer hour = Integer.parseInt(group);
                Integer offset = parseOffset(matcher, 2, start.offset());
                return new Time(hour, null, null, offset);
            }
        }
        throw new IllegalArgumentException("Illegal time format. ISO 8601 format required.");
    }

    // Reads the UTC offset in minutes from the offset groups starting at index. Returns defaultValue if no offset was
    // given and 0 for "Z".
    private static Integer parseOffset(Matcher matcher, int index, Integer defaultValue) {
        String offset = matcher.group(index);
        if (offset == null) {
            return defaultValue;
        }
        if (offset.equals("Z")) {
            return 0;
        }
        // For "-05:30" this reads sign -, hour 05 and minute 30, giving 60 * 5 + 30 = 330 and then
        // -330. "+01" with no minutes gives 60.
        String sign = matcher.group(index + 2);
        String hour = matcher.group(index + 3);
        String minute = matcher.group(index + 6);
        int offsetInMinutes = 60 * Integer.parseInt(hour);
        offsetInMinutes += minute == null ? 0 : Integer.parseInt(minute);
        if (sign.equals("-")) {
            offsetInMinutes = -offsetInMinutes;
        }
        return offsetInMinutes;
    }

    private final Integer  hour;
    private final Integer  minute;
    private final Integer  second;
    private final Integer  offset; // The time zones offset from GMT in minutes.

    public Time(Integer hour, Integer minute, Integer second, Integer offset) {
        if (hour == null) {
            throw new IllegalArgumentException("Hour may not be null.");
        }
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.offset = offset;
    }

    public Integer hour() {
        return hour;
    }

    public Integer minute() {
        return minute;
    }

    public Integer second() {
        return second;
    }

    public Integer offset() {
        return offset;
    }

    @Override
    public String toString() {
        DecimalFormat dd = new DecimalFormat("00");
        StringBuilder sb = new StringBuilder();
        sb.append(dd.format(hour));
        if (minute != null) {
            sb.append(':').append(dd.format(minute));
            if (second != null) {
                sb.append(':').append(dd.format(second));
            }
        }
        if (offset != null) {
            // Any zero offset, including one parsed from +00:00 or -00:00, prints as Z.
            if (offset == 0) {
                sb.append('Z');
            }
            else if (offset > 0) {
                sb.append('+').append(dd.format(offset / 60)).append(':').append(dd.format(offset % 60));
            }
            else {
                // Negative offsets are negated before division and remainder so that -330 prints
                // as -05:30 without minus signs inside the digits.
                sb.append('-').append(dd.format(-offset / 60)).append(':').append(dd.format(-offset % 60));
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Time time = (Time)o;

        if (hour != null ? !hour.equals(time.hour) : time.hour != null) return false;
        if (minute != null ? !minute.equals(time.minute) : time.minute != null) return false;
        // All four fields count, so 12:00Z and 12:00 without an offset are different times.
        if (offset != null ? !offset.equals(time.offset) : time.offset != null) return false;
        if (second != null ? !second.equals(time.second) : time.second != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = hour != null ? hour.hashCode() : 0;
        result = 31 * result + (minute != null ? minute.hashCode() : 0);
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (offset != null ? offset.hashCode() : 0);
        return result;
    }
}
