/*
 * Singleton that builds CSS class strings by appending a ticket to one of four fixed prefixes.
 * Each prefix ends in "eS-t-", so the ticket becomes part of the last class name.
 */
package com.velmeria.esales.connector;

/**
 * Builds CSS class names for site overlays and click and add to cart notifications.
 *
 * A ticket is appended so that the notification can be linked with the right panel.
 */
public final class CssClass {

  private static final CssClass instance = new CssClass();

  private static final String SITE_OVERLAY = "eS-panel eS-t-";
  private static final String ADDING_TO_CART = "eS-addingToCart eS-t-";
  private static final String CLICK = "eS-click eS-t-";
  private static final String CLICK_AND_SITE_OVERLAY = "eS-panel eS-click eS-t-";

  /**
   * The private constructor makes the shared instance returned by get the only one.
   */
  private CssClass() {}

  public static CssClass get() { return instance; }

  /** Returns a CSS class for the site overlay.
   * @param ticket A ticket, appended to the class name.
   */
  public String forSiteOverlay(String ticket) {
    // Rejects null explicitly, because string concatenation would otherwise produce a class ending
    // in "null".
    if (ticket == null) throw new NullPointerException();
    // For example, ticket "abc" gives "eS-panel eS-t-abc".
    return SITE_OVERLAY + ticket;
  }

  /** Returns a CSS class for click notifications.
   * @param ticket A ticket, appended to the class name.
   */
  public String forClickNotification(String ticket) {
    if (ticket == null) throw new NullPointerException();
    return CLICK + ticket;
  }

  /** Returns a CSS class for adding to cart notifications.
   * @param ticket A ticket, appended to the class name.
   */
  public String forAddingToCartNotification(String ticket) {
    if (ticket == null) throw new NullPointerException();
    return ADDING_TO_CART + ticket;
  }

  /**
   * Same as {@link #forSiteOverlay}, but adds also the click notification class.
  * @param ticket A ticket, appended to the class name.
   */
  public String forClickNotificationAndSiteOverlay(String ticket) {
    if (ticket == null) throw new NullPointerException();
    // For ticket "abc", gives "eS-panel eS-click eS-t-abc": the classes of both the overlay and
    // the click notification.
    return CLICK_AND_SITE_OVERLAY + ticket;
  }
}
