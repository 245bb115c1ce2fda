/*
 * Immutable bundle of visits, orders, bounce rate and conversion rate for one part of a session
 * summary, with one constructor for data without a bounce rate and one for data with it.
 */
package com.velmeria.esales.connector.report;

public class Summary {

  private final Rate bounceRate;
  private final long orders;
  private final long visits;
  private final Rate conversionRate;

  /**
   * Form for data with no bounce rate: bounceRate becomes Rate.NaN(), and only conversionRate is
   * null-checked.
   */
  public Summary(long visits, long orders, Rate conversionRate) {
    this.bounceRate = Rate.NaN();
    this.orders = orders;
    this.visits = visits;
    if (conversionRate == null) {
      throw new IllegalArgumentException("ConversionRate can not be null.");
    }
    this.conversionRate = conversionRate;
  }

  /**
   * Both Rate arguments must be non-null; the counts are stored as given, even if negative.
   */
  public Summary(Rate bounceRate, long visits, long orders, Rate conversionRate) {
    if (bounceRate == null) {
      throw new IllegalArgumentException("BounceRate can not be null.");
    }

    this.bounceRate = bounceRate;
    this.orders = orders;
    this.visits = visits;
    if (conversionRate == null) {
      throw new IllegalArgumentException("ConversionRate can not be null.");
    }
    this.conversionRate = conversionRate;
  }

  /**
   * Returns the bounce rate.
   *
   * @return a {@link Rate}
   */
  public Rate bounceRate() {
    return bounceRate;
  }

  /**
   * Returns the number of orders.
   *
   * @return the number of orders as a long
   */
  public long orders() {
    return orders;
  }

  /**
   * Returns the number of visits.
   *
   * @return the number of visits as a long
   */
  public long visits() {
    return visits;
  }

  /**
   * Returns the conversion rate.
   *
   * @return a {@link Rate}
   */
  public Rate conversionRate() {
    return conversionRate;
  }
}
