/*
 * Represents an ISO-8601-style duration as a map from Unit to amount, parsed from text such as
 * "P1DT2H30M" or built from a single unit or a millisecond count. Instances are checked on
 * construction: at least one unit must be present, and weeks cannot be combined with other units.
 * forward, back and next move a Calendar by the duration, unit by unit. equals and hashCode
 * compare a normalized form, so P1W equals P7D and P1Y equals P12M.
 */
package com.velmeria.esales.connector.time;

import static com.velmeria.esales.connector.time.Unit.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration {

    public static Duration parse(String input) {
        // Splits the input into runs of digits and single unit letters. A number sets the pending
        // amount and the unit letter that follows stores it. For example, "P1DT2H30M" yields
        // DAY=1, HOUR=2, MINUTE=30.
        Pattern p = Pattern.compile("\\d+|[PYMWDTHMS]");
        // Any other char would be skipped by find, so it is refused here.
        if (!input.matches("[\\dPYMWDTHMS]*")) {
            throw new IllegalArgumentException("Illegal format for duration: " + input + ".");
        }
        Matcher m = p.matcher(input);
        // "M" means month before T and minute after it, so this flag picks the meaning.
        boolean date = true; // date part, time part
        Integer amount = null;

        if (!m.find() || !m.group().equals("P")) {
            throw new IllegalArgumentException("Illegal format for duration. Has to start with P.");
        }

        Map<Unit, Integer> elements = new HashMap<Unit, Integer>();

        while (m.find()) {
            String token = m.group();
            if (token.equals("Y") && date) {
                amount = addToMap(amount, YEAR, elements);
            } else if (token.equals("M") && date) {
                amount = addToMap(amount, MONTH, elements);
            } else if (token.equals("W") && date) {
                amount = addToMap(amount, WEEK, elements);
            } else if (token.equals("D") && date) {
                amount = addToMap(amount, DAY, elements);
            } else if (token.equals("T") && date) {
                // A number must already be consumed by a unit before T, so "P5T1H" is rejected.
                if (amount != null) {
                    throw new IllegalArgumentException("Illegal format for duration. Missing unit for amount before T.");
                }
                date = false;
            } else if (token.equals("H") && !date) {
                amount = addToMap(amount, HOUR, elements);
            } else if (token.equals("M") && !date) {
                amount = addToMap(amount, MINUTE, elements);
            } else if (token.equals("S") && !date) {
                amount = addToMap(amount, SECOND, elements);
            } else {
                // Any letter that is not valid in the current part ends up here, such as a second
                // "T", a "P", or "Y" after T, and fails with "Unexpected token".
                try {
                    amount = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Unexpected token: " + token);
                }
            }
        }
        // A number at the end with no unit after it, as in "P1D5", is refused.
        if (amount != null) {
            throw new IllegalArgumentException("Illegal format for duration. Missing unit for amount at the end.");
        }

        return new Duration(elements);
    }

    /**
     * Stores the pending amount for the unit.
     *
     * @return null, clearing the pending amount
     */
    private static Integer addToMap(Integer amount, Unit unit, Map<Unit, Integer> elements) {
        // Each unit may appear once, so "P1D2D" fails even though both amounts are present.
        if (elements.containsKey(unit)) {
            throw new IllegalArgumentException("Double specification of " + unit + ".");
        } else if (amount != null) {
            elements.put(unit, amount);
        } else {
            throw new IllegalArgumentException("Amount missing for unit " + unit + ".");
        }

        return null;
    }

    public static Duration create(int amount, Unit unit) {
        // The map has exactly one entry, so this never builds an empty Duration. A WEEK built here
        // is valid because it stands alone.
        return new Duration(Collections.singletonMap(unit, amount));
    }

    private final Map<Unit, Integer> elements;

    private Duration(Map<Unit, Integer> elements) {
        this.elements = elements;

        // elements is assigned before the checks, but an invalid map still makes the constructor
        // throw, so no object is returned.
        if (elements.containsKey(WEEK) && elements.size() > 1) {
            throw new IllegalArgumentException("Illegal format for duration. Week cannot be combined with other units.");
        } else if (elements.isEmpty()) {
            throw new IllegalArgumentException("Illegal format for duration. No date or time element specified.");
        }
    }

    public Duration add(Duration d) {
        // Works on a copy and returns a new Duration, leaving both operands unchanged. P1W added
        // to P1D gives a map with WEEK and DAY, so the constructor rejects the result.
        Map<Unit, Integer> total = new HashMap<Unit, Integer>(elements);
        for (Unit u : d.sortedUnits(false)) {
            total.put(u, amount(u) + d.amount(u));
        }

        return new Duration(total);
    }

    public int amount(Unit unit) {
        Integer amount = elements.get(unit);
        return amount == null ? 0 : amount;
    }

    public void forward(Calendar cal) {
        // Applies units in descending Unit order; back applies the negated amounts in ascending
        // order, the reverse of forward.
        List<Unit> sortedUnits = sortedUnits(true);
        for (Unit unit : sortedUnits) {
            unit.add(cal, elements.get(unit));
        }
    }

    public void back(Calendar cal) {
        List<Unit> sortedUnits = sortedUnits(false);
        for (Unit unit : sortedUnits) {
            unit.add(cal, -elements.get(unit));
        }
    }

    public void next(Calendar cal) {
        long t = cal.getTimeInMillis();
        // If ceil to the smallest unit leaves the instant unchanged, the calendar was already on a
        // boundary, so the full duration is added instead.
        precision().ceil(cal);
        if (cal.getTimeInMillis() == t) {
            forward(cal);
        }
    }

    private List<Unit> sortedUnits(boolean desc) {
        List<Unit> units = new ArrayList<Unit>(elements.keySet());
        if (desc) {
            Collections.sort(units, Collections.reverseOrder());
        } else {
            Collections.sort(units);
        }
        return units;
    }

    @Override
    public int hashCode() {
        Duration n = normalized();
        // Adds up the normalized amounts. Durations that are equal under equals have equal
        // normalized maps, so their hashes also match.
        return n.amount(SECOND) + n.amount(MINUTE) + n.amount(HOUR) + n.amount(DAY) + n.amount(MONTH);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Duration) {
            Duration that = (Duration) o;
            return this.normalized().elements.equals(that.normalized().elements);
        } else {
            return false;
        }
    }

    /**
     * Folds years into months, weeks into days, and hours and minutes into seconds, then splits
     * the seconds back out. The thresholds are strict, so exactly 60 stays in the smaller unit:
     * PT1M and PT60S both become SECOND=60, while PT90M becomes HOUR=1, MINUTE=30, SECOND=0. A
     * zero duration becomes SECOND=0, as fromMillis(0) stores it.
     */
    private Duration normalized() {
        int months = amount(YEAR) * 12 + amount(MONTH);
        int days = amount(WEEK) * 7 + amount(DAY);
        long seconds = amount(HOUR) * 3600L + amount(MINUTE) * 60L + amount(SECOND);

        Map<Unit, Integer> elems = new HashMap<Unit, Integer>();
        if (months > 0) elems.put(MONTH, months);
        if (days > 0) elems.put(DAY, days);

        if (seconds > 0) {
            if (seconds > 60) {
                long minutes = seconds / 60;
                seconds = seconds % 60;
                if (minutes > 60) {
                    long hours = minutes / 60;
                    minutes = minutes % 60;
                    elems.put(HOUR, (int) hours);
                }
                elems.put(MINUTE, (int) minutes);
            }
            elems.put(SECOND, (int) seconds);
        }
        if (elems.isEmpty()) elems.put(SECOND, 0);

        return new Duration(elems);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('P');
        append(sb, YEAR);
        append(sb, MONTH);
        append(sb, WEEK);
        append(sb, DAY);
        // T is written only when a time unit is present. Units are always emitted in the fixed
        // order year, month, week, day, hour, minute, second.
        if (elements.containsKey(HOUR) || elements.containsKey(MINUTE) || elements.containsKey(SECOND)) {
            sb.append('T');
            append(sb, HOUR);
            append(sb, MINUTE);
            append(sb, SECOND);
        }
        return sb.toString();
    }

    /**
     * Helper function for toString().
     */
    private void append(StringBuilder sb, Unit unit) {
        if (elements.containsKey(unit)) {
            sb.append(elements.get(unit)).append(unit.symbol().toUpperCase());
        }
    }

    /**
     * Sub-second remainders are dropped and days are not split out, so 90061000 ms gives 25 hours,
     * 1 minute and 1 second. A result of all zeros still stores SECOND=0, so the constructor gets
     * a non-empty map.
     */
    public static Duration fromMillis(long millis) {
        Map<Unit, Integer> elems = new HashMap<Unit, Integer>();
        int hours = (int) (millis / 1000 / 60 / 60);
        int minutes = (int) ((millis / 1000 / 60) % 60);
        int seconds = (int) ((millis / 1000) % 60);

        if (hours > 0) elems.put(HOUR, hours);
        if (minutes > 0) elems.put(MINUTE, minutes);
        if (seconds > 0 || elems.isEmpty()) elems.put(SECOND, seconds);

        return new Duration(elems);
    }

    public Unit precision() {
        // The constructor guarantees that elements is never empty, so index 0 always exists. It
        // holds the lowest unit in Unit's ordering.
        List<Unit> units = sortedUnits(false);
        return units.get(0);
    }

}
