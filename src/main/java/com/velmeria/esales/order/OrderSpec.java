/*
 * Builds an ordered list of order lines and converts it to and from a single string. Lines are
 * joined with ';'. Each line is a ','-separated list of the key, the key-type name, and an
 * annotation map encoded with '|', all through ListCodec and MapCodec. The add methods append a
 * new LineSpec and return that same object, so annotations the caller puts afterwards appear when
 * the order is serialized.
 */
package com.velmeria.esales.order;

import com.velmeria.util.string.ListCodec;
import com.velmeria.util.string.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Specification of an order. */
public class OrderSpec {

    private final List<LineSpec> lines = new ArrayList<LineSpec>();

    /**
     * Create a new {@code OrderSpec} by deserialization.
     *
     * @param serializedOrder the serialization.
     * @return the spec.
     * @throws IllegalArgumentException if the serialization is malformed.
     */
    public static OrderSpec parse(String serializedOrder) {
        OrderSpec order = new OrderSpec();
        MapCodec mapCodec = new MapCodec('|');
        ListCodec lineListCodec = new ListCodec(';');
        ListCodec lineCodec = new ListCodec(',');

        for (String lineString : lineListCodec.decodeList(serializedOrder)) {
            List<String> keyTypeAnnot = lineCodec.decodeList(lineString);
            String key = keyTypeAnnot.get(0);
            // valueOf throws IllegalArgumentException for an unknown type name, which is the
            // documented failure for malformed input.
            KeyType type = KeyType.valueOf(keyTypeAnnot.get(1));
            LineSpec line = new LineSpec(key, type);
            // A non-numeric annotation value throws NumberFormatException, which is a subclass of
            // IllegalArgumentException.
            line.putAnnotations(mapCodec.decodeMap(keyTypeAnnot.get(2)));
            order.lines.add(line);
        }
        return order;
    }

    /**
     * Create a serialized form of this spec.
     *
     * @return the serialized form.
     */
    public String serialize() {
        MapCodec mapCodec = new MapCodec('|');
        ListCodec lineCodec = new ListCodec(',');

        List<String> lineStrings = new ArrayList<String>();
        for (LineSpec line : lines) {
            String annot = mapCodec.encodeMap(line.annotations());
            lineStrings.add(lineCodec.encodeList(line.key, line.type.name(), annot));
        }
        return new ListCodec(';').encodeList(lineStrings);
    }

    /** Add a product by key. Returns the product spec for annotation. */
    public LineSpec addProduct(String productKey) {
        LineSpec line = new LineSpec(productKey, KeyType.PRODUCT);
        lines.add(line);
        return line;
    }

    /** Add a product variant by variant key. Returns the product spec for annotation. */
    public LineSpec addVariant(String variantKey) {
        LineSpec line = new LineSpec(variantKey, KeyType.VARIANT);
        lines.add(line);
        return line;
    }

    /** Add a product variant by product/variant key pair. Returns the product spec for annotation. */
    public LineSpec addVariant(String productKey, String variantKey) {
        // Joins the two keys with a comma, e.g. "p1" and "red" give "p1,red", which is the form
        // VARIANT_WITH_PRODUCT expects.
        LineSpec line = new LineSpec(productKey + "," + variantKey, KeyType.VARIANT_WITH_PRODUCT);
        lines.add(line);
        return line;
    }

    /** Add a ticket by a specific type. Returns the product spec for annotation. */
    public LineSpec addTicket(String ticketEnc) {
        LineSpec line = new LineSpec(ticketEnc, KeyType.TICKET);
        lines.add(line);
        return line;
    }

    /** Get the lines in the order specification. */
    public List<LineSpec> lines() {
        return Collections.unmodifiableList(lines);
    }
}
