/*
 * Holds one named slot of a timeline: a start and end instant in epoch milliseconds, a display
 * name that toString returns, and a value of any type. All of these are fixed at construction.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.TimePoint;

public class TimeSlot<V> {
    private final long start;
    private final long end;
    private final String name;
    private final V value;

    public TimeSlot(TimePoint start, TimePoint end, String name, V value) {
        // A null TimePoint becomes -1, so slotStartTime or slotEndTime reads back -1 for an unset
        // start or end.
        this(start != null ? start.toMillis() : -1, end != null ? end.toMillis() : -1, name, value);
    }

    public TimeSlot(long start, long end, String name, V value) {
        this.start = start;
        this.end = end;
        this.name = name;
        this.value = value;
    }

    public long slotStartTime() {
        return start;
    }
    
    public long slotEndTime() {
    	return end;
    }

    @Override
    public String toString() {
        return name;
    }

    public V value() {
        return value;
    }
    
}
