/*
 * Base for filters: toString renders the filter through appendFilterString into a fresh builder,
 * and isAtom reports whether a subclass implements the Atom marker.
 */
package com.velmeria.esales.connector;

/**
 * A filter, rendered as its filter string by {@link #toString()}.
 */
public abstract class Filter {
  /**
   * Marker interface; carries no methods.
   */
  interface Atom {}

  @Override
  public final String toString() {
    return appendFilterString(new StringBuilder()).toString();
  }

  abstract StringBuilder appendFilterString(StringBuilder sb);

  boolean isAtom() { return this instanceof Atom; }
}
