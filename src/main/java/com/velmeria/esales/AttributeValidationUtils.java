/*
 * Checks attribute names and item keys for three kinds of items, each kind with its own set of
 * reserved names. Three shared instances are built once, and forVariants returns the same instance
 * as forProducts. A name must start with a letter or underscore and may then hold letters, digits
 * and underscores. A hyphen is also allowed, but only in names that are not used for sorting.
 */
package com.velmeria.esales;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AttributeValidationUtils {

    private static final AttributeValidationUtils products = new AttributeValidationUtils(
            "relevance_class", "relevance", "sales", "rank", "locale", "abandoned_timestamp", "viewed_timestamp", "bought_timestamp",
            "proportion", "rating", "clicks", "explanation", "revenue", "personal");

    private static final AttributeValidationUtils ads = new AttributeValidationUtils(
            "rank", "locale", "products", "related", "included", "explanation");

    private static final AttributeValidationUtils categories = new AttributeValidationUtils(
            "key", "relevance", "product_count", "selected", "sales", "personal", "revenue", "explanation");

    /**
     * Names matched exactly and case-sensitively against the candidate; any match makes the name
     * invalid.
     */
    private final Set<String> reservedNames = new HashSet<String>();
    private AttributeValidationUtils(String... reservedNames) {
        Collections.addAll(this.reservedNames, reservedNames);
    }

    public static AttributeValidationUtils forProducts() {
        return products;
    }

    public static AttributeValidationUtils forVariants() {
        return products;
    }

    public static AttributeValidationUtils forAds() {
        return ads;
    }

    public static AttributeValidationUtils forCategories() {
        return categories;
    }

    public boolean validAttributeName(String name) {
        return validAttribute(name, false);
    }

    public boolean validSortAttributeName(String name) {
        return validAttribute(name, true);
    }

    private boolean validAttribute(String name, boolean sortAttribute) {
        // Null, empty and reserved names are rejected before any character is examined.
        if (name == null || name.isEmpty() || reservedNames.contains(name)) {
            return false;
        }

        char c;
        int end;

        end = name.length();

        if (end > 0) {
            c = name.charAt(0);

            // Character.isLetter also accepts non-ASCII letters, so "_x" and "ärm" pass while
            // "2col" fails.
            if (!Character.isLetter(c) && c != '_') {
                return false;
            }
        }

        for (int i = 1; i < end; i++) {
            c = name.charAt(i);

            // Example: "price-eur" is valid as an attribute name but invalid as a sort attribute
            // name, while "a b" is invalid for both.
            if (!Character.isLetterOrDigit(c) && c != '_') {
                // '-' is only allowed in names that are not sort attributes
                if (c == '-' && !sortAttribute) {
                    // continue
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    private static final String ILLEGAL_KEY_CHARACTERS = ", \r\n\t";
    /**
     * The key must not be null; it is valid when it is non-empty and holds none of comma, space,
     * carriage return, newline or tab.
     */
    public boolean validItemKey(String itemKey) {
        if (itemKey.length() == 0) {
            return false;
        }

        for (int i = 0; i < ILLEGAL_KEY_CHARACTERS.length(); i++) {
            char c = ILLEGAL_KEY_CHARACTERS.charAt(i);

            if (itemKey.indexOf(c) != -1) {
                return false;
            }
        }

        return true;
    }

}
