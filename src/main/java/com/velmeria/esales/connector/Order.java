/*
 * Builds an order as an ordered list of product, variant and ticket lines held in an order spec,
 * which serialize turns into the wire form. The add methods check product and variant keys before
 * creating a line and return a Line wrapper that writes prices and quantity straight into that
 * line's spec. The package-private listings walk the lines again and pick keys by line type.
 */
package com.velmeria.esales.connector;

import com.velmeria.esales.AttributeValidationUtils;
import com.velmeria.esales.order.KeyType;
import com.velmeria.esales.order.LineSpec;
import com.velmeria.esales.order.OrderSpec;

import java.util.ArrayList;
import java.util.List;

public class Order {
    /**
     * Holds no state of its own; every setter writes into the wrapped line spec and returns this,
     * so calls can be chained.
     */
    public static class Line {
        private final LineSpec spec;
        Line(LineSpec spec) {
            this.spec = spec;
        }

        /**
         * Put currentUnitPrice of the line.
         */
        public Line putCurrentUnitPrice(double price) {
            spec.putCurrentUnitPrice(price);
            return this;
        }

        /**
         * Put unitCost of the line.
         */
        public Line putUnitCost(double price) {
            spec.putUnitCost(price);
            return this;
        }

        /**
         * Put UnitSellingPrice of the line.
         */
        public Line putUnitSellingPrice(double price) {
            spec.putUnitSellingPrice(price);
            return this;
        }

        /**
         * Put quantity of the line.
         */
        public Line putQuantity(int units) {
            spec.putQuantity(units);
            return this;
        }

    }

    /**
     * Each order owns one spec, and all lines added through any add method end up in it in call
     * order.
     */
    private final OrderSpec spec = new OrderSpec();

    /**
     * For internal use only!
     */
    String serialize() {
        return spec.serialize();
    }

    /**
     * Add product to the order.
     */
    public Line addProduct(String productKey) {
        // An invalid key throws IllegalArgumentException before anything is added, so a failed
        // call leaves the order unchanged.
        if(!AttributeValidationUtils.forProducts().validItemKey(productKey)) {
            throw new IllegalArgumentException("Invalid product key: " + productKey);
        }
        return new Line(spec.addProduct(productKey));
    }

    /**
     * Add variant to the order.
     */
    public Line addVariant(String variantKey) {
        if(!AttributeValidationUtils.forVariants().validItemKey(variantKey)) {
            throw new IllegalArgumentException("Invalid variant key: " + variantKey);
        }
        return new Line(spec.addVariant(variantKey));
    }

    /**
     * Both keys are checked before the line is added, product first, so a bad product key is
     * reported even when the variant key is also bad.
     */
    public Line addVariant(String productKey, String variantKey) {
        if(!AttributeValidationUtils.forProducts().validItemKey(productKey)) {
            throw new IllegalArgumentException("Invalid product key: " + productKey);
        }
        if(!AttributeValidationUtils.forVariants().validItemKey(variantKey)) {
            throw new IllegalArgumentException("Invalid variant key: " + variantKey);
        }
        return new Line(spec.addVariant(productKey, variantKey));
    }

    /**
     * Add ticket to the order.
     */
    public Line addTicket(String ticket) {
        // Ticket values are not validated here, unlike product and variant keys.
        return new Line(spec.addTicket(ticket));
    }

    /**
     * Builds a new list each call, with product keys in line order; variant and ticket lines are
     * skipped.
     */
    List<String> products() {
        List<String> list = new ArrayList<>();
        for(LineSpec line : spec.lines()) {
            if(line.type() == KeyType.PRODUCT) {
                list.add(line.key());
            }
        }
        return list;
    }

    List<String> variants() {
        List<String> list = new ArrayList<>();
        for(LineSpec line : spec.lines()) {
            // Variants added with and without a product key are both counted.
            if(line.type() == KeyType.VARIANT || line.type() == KeyType.VARIANT_WITH_PRODUCT) {
                list.add(line.key());
            }
        }
        return list;
    }

}
