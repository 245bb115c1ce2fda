package com.velmeria.esales.connector;

import java.util.HashMap;

/**
 * The parameter Map used by the {@link Connector} methods.
 * It works like a {@link HashMap}, except that it converts values to {@link String} and stores null values.
 *
 */
public class ArgMap extends HashMap<String, String> {

    /**
     * Put a name-value pair to the ArgMap.
     * Note that the internal backing Map stores the string representations of the values.
     */
    public void put(String name, Object value) {
        String valueStr = value == null ? null : String.valueOf(value);
        super.put(name, valueStr);
    }

    private static final long serialVersionUID = -9051783444692394054L;

}
