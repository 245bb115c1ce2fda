/*
 * Deprecated builder that encodes product and variant keys into a single string. Each entry is a
 * two-field list (product key, variant key) encoded with the ';' codec, and build joins all
 * entries with the ',' codec. A product-only entry leaves the variant field empty, and a
 * variant-only entry leaves the product field empty. Every key is validated before it is stored,
 * and an invalid one throws IllegalArgumentException, so no entry is added. Methods return this
 * for chaining; isEmpty reports whether any entry was added.
 */
package com.velmeria.esales.connector;

import com.velmeria.esales.AttributeValidationUtils;
import com.velmeria.util.string.ListCodec;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SKUList {

    private final ListCodec outerCodec = new ListCodec(',');
    private final ListCodec innerCodec = new ListCodec(';');

    private final List<String> innerTokens = new ArrayList<String>();

    public SKUList addProduct(String productKey) {
        if (!AttributeValidationUtils.forProducts().validItemKey(productKey))
            throw new IllegalArgumentException("Invalid product key: " + productKey);
        innerTokens.add(innerCodec.encodeList(productKey, ""));
        return this;
    }
    
    public SKUList addVariant(String productKey, String variantKey) {
        // A null product key becomes an empty field, so this form also accepts a variant given on
        // its own. A null variant key is rejected before validation.
        if (productKey == null) productKey = "";
        else if (!AttributeValidationUtils.forProducts().validItemKey(productKey))
            throw new IllegalArgumentException("Invalid product key: " + productKey);
        if (variantKey == null || !AttributeValidationUtils.forVariants().validItemKey(variantKey))
            throw new IllegalArgumentException("Invalid variant key: " + variantKey);
        innerTokens.add(innerCodec.encodeList(productKey, variantKey));
        return this;
    }
    
    public SKUList addVariant(String variantKey) {
        if (!AttributeValidationUtils.forVariants().validItemKey(variantKey))
            throw new IllegalArgumentException("Invalid variant key: " + variantKey);
        innerTokens.add(innerCodec.encodeList("", variantKey));
        return this;
    }
    
    /**
     * Package-private: entries, in the order they were added, are encoded inner first and then
     * outer, so the separators in keys are handled by the codecs.
     */
    String build() {
        return outerCodec.encodeList(innerTokens);
    }
    
    boolean isEmpty() {
        return innerTokens.isEmpty();
    }
}
