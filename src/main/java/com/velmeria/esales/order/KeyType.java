/*
 * Enumerates the four kinds of order-line key. OrderSpec.serialize writes each line's constant
 * name and parse reads it back with valueOf, so renaming a constant makes earlier serialized
 * orders fail to parse with IllegalArgumentException.
 */
package com.velmeria.esales.order;

/**
 * Class to describe the type of key used in an order line.
 * <p>
 * The most straight-forward key type is {@link #PRODUCT}, which simply identifies a product. More complex types exist.
 * <ul>
 * <li>A {@link #VARIANT} key represents a particular product variant (e.g., size, color) of a {@code
 * Product}. {@link #VARIANT} is used when the product key is unique for the particular variant. In order to support
 * different products and variants with the same key, {@link #VARIANT_WITH_PRODUCT} is used. In the case of {@link
 * #VARIANT_WITH_PRODUCT}, the key stored is the {@code Product} key and {@code Variant} key with the following syntax:
 * {@code &lt;productKey&gt;,&lt;variantKey&gt;}.
 * <li>The key type {@link #TICKET} is used to identify generic products, e.g., postage ticket.</li>
 * </ul>
 */
public enum KeyType {
    PRODUCT,
    VARIANT,
    VARIANT_WITH_PRODUCT,
    TICKET
}
