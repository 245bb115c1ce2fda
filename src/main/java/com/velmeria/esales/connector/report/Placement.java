/*
 * Holds one placement's path with its click and display counts, and derives the click-through rate
 * from them afresh on each call to ctr.
 */
package com.velmeria.esales.connector.report;

public class Placement {

    private final String path;
    private final int clicks;
    private final int displays;

    public Placement(String path, int clicks, int displays) {
        // A path made only of whitespace counts as empty and is rejected, but an accepted path is
        // stored untrimmed.
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("Path can not be null or empty.");
        }
        this.path = path;
        this.clicks = clicks;
        this.displays = displays;
    }

    public String path() {
        return path;
    }

    public int clicks() {
        return clicks;
    }

    public int displays() {
        return displays;
    }

    public Rate ctr() {
        // Zero displays gives a NaN rate instead of dividing by zero. Otherwise the cast keeps the
        // fraction, so 3 clicks over 120 displays gives 0.025 rather than integer 0.
        return displays == 0 ? Rate.NaN() : new Rate((double) clicks / displays);
    }

    @Override
    public String toString() {
        return "Placement{" +
                "path='" + path + '\'' +
                ", clicks=" + clicks +
                ", displays=" + displays +
                ", ctr=" + ctr() +
                '}';
    }

}
