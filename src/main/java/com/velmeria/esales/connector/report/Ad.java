/*
 * Holds one ad, identified by a non-blank key, plus a set of named string attributes stored by
 * name, so each name occurs at most once. Attributes can only be created through addAttribute
 * because the Attribute constructor is private. They are read back one at a time, as a name-sorted
 * list, or as start and end times parsed from the "start_time" and "end_time" attributes.
 */
package com.velmeria.esales.connector.report;

import com.velmeria.esales.connector.time.IsoDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single selectable ad
 */
public class Ad {


    /**
     * This is an inner (non-static) class, so every Attribute belongs to an Ad instance. Ordering
     * compares names only, which gives a total order within one Ad because names are unique map
     * keys.
     */
    public final class Attribute implements Comparable<Attribute> {

        private final String name;
        private final String value;

        private Attribute(String name, String value) {
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("Argument name can not be null or empty.");
            }
            // Empty values are accepted; only the name must contain non-whitespace.
            if (value == null) {
                throw new IllegalArgumentException("Argument value can not be null");
            }
            this.name = name;
            this.value = value;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }

        @Override
        public String toString() {
            return name + ":" + value;
        }

        @Override
        public int compareTo(Attribute o) {
            if( o == null ) {
                throw new IllegalArgumentException("Compared attribute is null");
            }
            return name.compareTo(o.name);
        }
    }

    private final String key;
    private final Map<String,Attribute> attributeMap;

    public Ad(String key) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Illegal value for argument key.");
        }
        this.key = key;
        attributeMap = new HashMap<String, Attribute>();
    }

    /**
     * The Attribute is built before put runs, so a blank name or a null value throws and leaves
     * the map unchanged. A repeated name replaces the earlier attribute.
     */
    public void addAttribute(String name, String value) {
        attributeMap.put( name, new Attribute(name, value) );
    }

    public String key() {
        return key;
    }


    /**
     * Returns null when no "start_time" attribute was added; endTime behaves the same way for
     * "end_time".
     */
    public IsoDateTime startTime() {
        Attribute attr = attributeMap.get("start_time");
        if( attr == null ) {
            return null;
        }
        return IsoDateTime.parse(attr.value);
    }



    public IsoDateTime endTime() {
        Attribute attr = attributeMap.get("end_time");
        if( attr == null ) {
            return null;
        }
        return IsoDateTime.parse(attr.value);
    }


    /**
     * Copies the values into a new list and sorts it by name, so callers get a stable order
     * regardless of HashMap iteration and can change the list without touching the ad.
     */
    public List<Attribute> attributes() {
        List<Attribute> attrs = new ArrayList<Attribute>(attributeMap.values());
        Collections.sort(attrs);
        return attrs;
    }

    public Attribute attribute( String name ) {
        return attributeMap.get(name);
    }

    @Override
    public String toString() {
        return "Ad{" +
                "key='" + key + '\'' +
                ", attributes=" + attributes() +
                '}';
    }
}
