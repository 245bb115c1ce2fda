/*
 * Holds one order line: a non-null key, its key type, and numeric annotations kept as strings in
 * an EnumMap keyed by AnnotationKey. The put methods convert numbers with String.valueOf.
 * annotations() returns a read-only copy keyed by the lowercase key names, and the package-private
 * putAnnotations reads such a map back, keeping only values that parse as the expected number
 * type. OrderSpec uses this pair to serialize and parse lines.
 */
package com.velmeria.esales.order;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Specification of a product with annotations */
public class LineSpec {
    final String key;
    final KeyType type;
    /**
     * Values are stored as text so they can be serialized unchanged; the typed put methods and the
     * parse checks keep each one numeric, and a second put for the same key replaces the first.
     */
    final Map<AnnotationKey,String> annotations = new EnumMap<AnnotationKey,String>(AnnotationKey.class);

    /**
     * Specifies a product with annotations. Annotations are annotation key and string value pairs related to the
     * particular {@code Product}. They can be used to store information relevant for the order line. For example, the
     * number of units for this line is stored with the tag {@code "quantity"}, see {@link AnnotationKey}.
     * <p>
     * In addition there are convenience methods to work with standard annotation keys.
     */
    public LineSpec(String key, KeyType type) {
        if (key == null)
            throw new NullPointerException("key");
        if (type == null)
            throw new NullPointerException("type");
        this.key = key;
        this.type = type;
    }

    public String key() {
        return key;
    }

    public KeyType type() {
        return type;
    }

    /**
     * Add a quantity annotation for this {@code Product}.
     *
     * @param units number of units ordered.
     */
    public void putQuantity(int units) {
        annotations.put(AnnotationKey.QUANTITY, String.valueOf(units));
    }

    /**
     * Add a current unit price to this {@code Product}.
     *
     * @param price unit price.
     */
    public void putCurrentUnitPrice(double price) {
        // String.valueOf(double) always includes a fraction or exponent, e.g. 9 becomes "9.0",
        // which Double.parseDouble accepts when the value is read back.
        annotations.put(AnnotationKey.CURRENT_PRICE, String.valueOf(price));
    }

    /**
     * Add a cost annotation to this {@code Product}.
     *
     * @param price the cost.
     */
    public void putUnitCost(double price) {
        annotations.put(AnnotationKey.COST, String.valueOf(price));
    }

    /**
     * Add a unit selling price annotation to this {@code Product}.
     *
     * @param price unit selling price.
     */
    public void putUnitSellingPrice(double price) {
        annotations.put(AnnotationKey.SELLING_PRICE, String.valueOf(price));
    }

    /** Get the annotations for this line. */
    public Map<String, String> annotations() {
        // A fresh map is built on each call, so later puts on this line do not appear in a map
        // already returned.
        HashMap<String,String> result = new HashMap<String,String>();
        for (Map.Entry<AnnotationKey,String> e : annotations.entrySet())
            result.put(e.getKey().keyName(), e.getValue());
        return Collections.unmodifiableMap(result);
    }

    /**
     * Source keys that are not standard annotation names are ignored. A malformed value throws
     * before it is stored, but values checked earlier stay stored; e.g. a bad cost still leaves
     * quantity and current price set.
     */
    void putAnnotations(Map<String,String> annots) throws NumberFormatException {
        putInt(annots, AnnotationKey.QUANTITY);
        putDouble(annots, AnnotationKey.CURRENT_PRICE);
        putDouble(annots, AnnotationKey.COST);
        putDouble(annots, AnnotationKey.SELLING_PRICE);
    }

    private void putInt(Map<String,String> source, AnnotationKey key) throws NumberFormatException {
        String annotationValue = source.get(key.keyName());
        if (annotationValue != null) {
            // The parsed number is discarded; only the check matters, so the original text is
            // stored as given.
            Integer.parseInt(annotationValue); //Will throw a NumberFormatException if this is not legal
            annotations.put(key, annotationValue);
        }
    }

    private void putDouble(Map<String,String> source, AnnotationKey key) throws NumberFormatException {
        String annotationValue = source.get(key.keyName());
        if (annotationValue != null) {
            Double.parseDouble(annotationValue); //Will throw a NumberFormatException if this is not legal
            annotations.put(key, annotationValue);
        }
    }
}
