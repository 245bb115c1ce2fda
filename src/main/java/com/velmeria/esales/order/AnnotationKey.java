/*
 * Names the numeric annotations an order line may carry. Each key maps to the lowercase string
 * used when annotations are exported or serialized.
 */
package com.velmeria.esales.order;

/** Annotation key names for line annotations. */
public enum AnnotationKey {
    /** Quantity key (Integer) */
    QUANTITY("quantity"),
    /** Current unit selling price key ({@code Double}) */
    CURRENT_PRICE("current_price"),
    /** Unit cost price key ({@code Double}) */
    COST("cost"),
    /** Unit selling price key ({@code Double}) */
    SELLING_PRICE("selling_price"),
    ;
    private final String keyName;
    private AnnotationKey(String keyName) {
        this.keyName = keyName;
    }
    /** get the string name of this key. */
    public String keyName() {
        return keyName;
    }
    /**
     * toString returns the key name rather than the constant name, so string concatenation shows
     * the serialized form.
     */
    @Override
    public String toString() {
        return keyName;
    }
}
