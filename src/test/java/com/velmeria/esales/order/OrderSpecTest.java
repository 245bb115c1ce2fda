/*
 * Tests of OrderSpec, the serialized order that payment notifications carry: parse reads back
 * what serialize wrote, and refuses a malformed order.
 */
package com.velmeria.esales.order;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Builds an order of a product, a variant and a ticket, serializes it, parses it back and checks
 * each line's key, type and annotations, then that serializing the parsed order gives the same
 * text.
 */
class OrderSpecTest {
  @Test
  void parseReadsBackEachLineAndRefusesMalformedOrders() {
    OrderSpec order = new OrderSpec();
    LineSpec product = order.addProduct("p1");
    product.putQuantity(2);
    product.putUnitSellingPrice(9.5);
    order.addVariant("p2", "v;1").putUnitCost(3);
    order.addTicket("/home:a|b:p3");
    String serialized = order.serialize();
    OrderSpec parsed = OrderSpec.parse(serialized);
    assertEquals(3, parsed.lines().size());
    // Values come back as text: the int quantity as 2 and the price 9.5 under selling_price.
    assertEquals(Map.of("quantity", "2", "selling_price", "9.5"), parsed.lines().get(0).annotations());
    assertEquals("p2,v;1", parsed.lines().get(1).key());
    assertEquals(KeyType.VARIANT_WITH_PRODUCT, parsed.lines().get(1).type());
    assertEquals(KeyType.TICKET, parsed.lines().get(2).type());
    assertEquals("/home:a|b:p3", parsed.lines().get(2).key());
    assertEquals(serialized, parsed.serialize());

    // An unknown key type and a non-numeric quantity throw, while an unknown annotation such as
    // colour is dropped.
    assertThrows(IllegalArgumentException.class, () -> OrderSpec.parse("p1,SOMETHING,"));
    assertThrows(NumberFormatException.class, () -> OrderSpec.parse("p1,PRODUCT,quantity=two"));
    assertEquals(Map.of(), OrderSpec.parse("p1,PRODUCT,colour=red").lines().get(0).annotations());
  }
}
