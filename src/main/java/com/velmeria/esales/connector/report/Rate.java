/*
 * Wraps a fractional rate and formats it as a percentage or per mille value with a chosen number
 * of decimals, printing NaN as is. Each thread gets its own formatters, because every call resets
 * their fraction digits before formatting.
 */
package com.velmeria.esales.connector.report;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Rate {
    /**
     * Kept per thread because DecimalFormat holds mutable state, and percent changes its digit
     * settings on every call.
     */
    private static final ThreadLocal<NumberFormat> percentFormat = new ThreadLocal<NumberFormat>() {
        @Override
        public NumberFormat initialValue() {
            // The % in the pattern multiplies by 100, so 0.1234 formatted with 1 decimal gives
            // "12.3 %".
            final NumberFormat f = new DecimalFormat("0.0 %");
            f.setMinimumFractionDigits(1);
            f.setMaximumFractionDigits(1);
            return f;
        }
    };
    private static final ThreadLocal<NumberFormat> perMilleFormat = new ThreadLocal<NumberFormat>() {
        @Override
        public NumberFormat initialValue() {
            // The per mille sign multiplies by 1000, so 0.1234 with 1 decimal gives "123.4 ‰".
            final NumberFormat f = new DecimalFormat("0.0 \u2030");
            f.setMinimumFractionDigits(1);
            f.setMaximumFractionDigits(1);
            return f;
        }
    };

    /**
     * Stored as a fraction, so 0.5 means fifty percent.
     */
    private final double v;

    public Rate(double v) {
        this.v = v;
    }

    public static Rate NaN() {
        return new Rate(Double.NaN);
    }

    @Override
    public String toString() {
        // Uses two decimals, so 0.5 prints as "50.00 %".
        return percent(2);
    }

    public String percent(int decimals) {
        // NaN skips the formatter and returns the text "NaN".
        if (Double.isNaN(v)) {
            return String.valueOf(v);
        }
        final NumberFormat f = percentFormat.get();
        // Digits are set on each call because the same formatter is reused by later calls on this
        // thread.
        f.setMinimumFractionDigits(decimals);
        f.setMaximumFractionDigits(decimals);
        return f.format(v);
    }

    public String perMille(int decimals) {
        if (Double.isNaN(v)) {
            return String.valueOf(v);
        }
        final NumberFormat f = perMilleFormat.get();
        f.setMinimumFractionDigits(decimals);
        f.setMaximumFractionDigits(decimals);
        return f.format(v);
    }

    public double value() {
        return v;
    }
}
