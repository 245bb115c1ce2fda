/*
 * Ordered, growable list of TimeSlot entries that share one value type, with no behaviour beyond
 * ArrayList.
 */
package com.velmeria.esales.connector.report;

import java.util.ArrayList;

public class Timeline<V> extends ArrayList<TimeSlot<V>> {

    private static final long serialVersionUID = 7303112842885782695L;
    
}
