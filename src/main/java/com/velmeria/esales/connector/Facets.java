/*
 * Immutable chain of attribute restrictions: each add returns a new node that links back to the
 * previous one. String form, hash code and equality all come from collapsing the chain into a map
 * from attribute to sorted values, sorted by attribute. As a result, the order of add calls and of
 * values has no effect.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.string.FacetsCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A facets selection, constrained by product attribute restrictions. */
public class Facets {
  private static final FacetsCodec CODEC = new FacetsCodec();

  private final Facets previous;
  private final String attribute;
  private final String[] values;

  private Facets(Facets previous, String attribute, String... values) {
    if (attribute == null || attribute.length() == 0)
      throw new IllegalArgumentException("Attribute name must be at least one character.");

    this.previous = previous;
    this.attribute = attribute;
    this.values = values;
  }

  private Facets(Facets previous, String attribute, List<String> values) {
    if (attribute == null || attribute.length() == 0)
      throw new IllegalArgumentException("Attribute name must be at least one character.");

    this.previous = previous;
    this.attribute = attribute;
    this.values = values.toArray(new String[0]);
  }

  /** Constructs facets constraint on a single product attribute. */
  public Facets(String attribute, String... values) {
    this(null, attribute, values);
  }

  public Facets(String attribute, List<String> values) {
    this(null, attribute, values);
  }

  public Facets add(String attribute, String... values) {
    return new Facets(this, attribute, values);
  }

  public Facets add(String attribute, List<String> values) {
    return new Facets(this, attribute, values);
  }

  /**
   * Merges repeated attributes and keeps duplicate values. For example, new Facets("color",
   * "red").add("size", "M").add("color", "blue") gives {color=[blue, red], size=[M]}.
   */
  private static Map<String, List<String>> collectAttributeValues(Facets facets) {
    Map<String, List<String>> attributeValues = new TreeMap<String, List<String>>();

    // The newest node is handled before the loop, so it always creates its own list.
    ArrayList<String> newestValues = new ArrayList<String>();
    Collections.addAll(newestValues, facets.values);
    attributeValues.put(facets.attribute, newestValues);

    facets = facets.previous;
    while (facets != null) {
      List<String> values = attributeValues.get(facets.attribute);
      if (values == null) {
        values = new ArrayList<String>();
        attributeValues.put(facets.attribute, values);
      }

      for (String value : facets.values)
        values.add(value);

      facets = facets.previous;
    }

    for (List<String> values : attributeValues.values())
      Collections.sort(values);

    return attributeValues;
  }

  @Override
  public String toString() {
    return CODEC.encodeMap(collectAttributeValues(this));
  }

  /**
   * Consistent with equals, since both use the same collected map. The map is rebuilt on every
   * call.
   */
  @Override
  public int hashCode() {
    return collectAttributeValues(this).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // An exact class match keeps equality symmetric with subclasses.
    if (getClass() != obj.getClass()) return false;

    final Facets other = (Facets)obj;
    return collectAttributeValues(this).equals(collectAttributeValues(other));
  }
}
