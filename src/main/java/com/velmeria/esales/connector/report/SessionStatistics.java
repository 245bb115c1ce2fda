/*
 * Holds eight running long counters for one period of session activity. Each counter starts at
 * zero, and its package-private addTo method adds the given amount, so repeated calls sum instead
 * of replacing. SessionStatisticsReport builds a fresh instance per slot and calls each adder
 * once, so each stored value equals the parsed one.
 */
package com.velmeria.esales.connector.report;

public class SessionStatistics {

  /**
   * Because every counter starts at zero, an instance that was never added to reports zero
   * everywhere.
   */
  private long purchases = 0;
  private long visits = 0;
  private long purchasesFromRecommendations = 0;
  private long recommendationDisplays = 0;
  private long searches = 0;
  private long recommendationClicks = 0;
  private long abandonedCarts = 0;
  private long purchasesFromSearches = 0;

  /**
   * Returns the number of purchases.
   * 
   * @return long number of purchases
   */
  public long purchases() {
    return purchases;
  }

  /**
   * Adds rather than sets: addToPurchases(3) followed by addToPurchases(2) leaves purchases at 5.
   * Negative amounts are accepted and lower the total, and long addition wraps silently past
   * Long.MAX_VALUE.
   */
  void addToPurchases(long purchases) {
    this.purchases += purchases;
  }

  /**
   * Returns the number of visits.
   * 
   * @return long number of visits
   */
  public long visits() {
    return visits;
  }

  /**
   * Same accumulate-only rule as addToPurchases; being package-private, it can only be called from
   * this package.
   */
  void addToVisits(long visits) {
    this.visits += visits;
  }

  /**
   * Returns the number of purchases through a recommendation.
   *
   * @return long the number of purchases through a recommendation
   */
  public long purchasesFromRecommendations() {
    return purchasesFromRecommendations;
  }

  void addToPurchasesFromRecommendations(long purchasesFromRecommendations) {
    this.purchasesFromRecommendations += purchasesFromRecommendations;
  }

  /**
   * Returns the number of recommendation impressions.
   *
   * @return long the number of recommendation impressions
   */
  public long recommendationDisplays() {
    return recommendationDisplays;
  }

  void addToRecommendationDisplays(long recommendationDisplays) {
    this.recommendationDisplays += recommendationDisplays;
  }

  /**
   * Returns the number of searches.
   * 
   * @return long the number of searches
   */
  public long searches() {
    return searches;
  }

  void addToSearches(long searches) {
    this.searches += searches;
  }

  /**
   * Returns the number of clicks on links in recommendations.
   * 
   * @return long the number of clicks on links in recommendations
   */
  public long recommendationClicks() {
    return recommendationClicks;
  }

  void addToRecommendationClicks(long recommendationClicks) {
    this.recommendationClicks += recommendationClicks;
  }

  /**
   * Returns the number of orders which have not been completed.
   * 
   * @return long the number of orders which have not been completed
   */
  public long abandonedCarts() {
    return abandonedCarts;
  }

  void addToAbandonedCarts(long abandonedCarts) {
    this.abandonedCarts += abandonedCarts;
  }

  /**
   * Returns the number of purchases from search results.
   * 
   * @return long the number of purchases from search results
   */
  public long purchasesFromSearches() {
    return purchasesFromSearches;
  }

  void addToPurchasesFromSearches(long purchasesFromSearches) {
    this.purchasesFromSearches += purchasesFromSearches;
  }


  /**
   * Lists all eight counters by field name, in field order rather than getter order.
   */
  @Override
  public String toString() {
    return "SessionStatistics{" + "purchases=" + purchases + ", visits=" + visits
        + ", purchasesFromRecommendations=" + purchasesFromRecommendations
        + ", recommendationDisplays=" + recommendationDisplays + ", searches="
        + searches + ", recommendationClicks=" + recommendationClicks + ", abandonedCarts="
        + abandonedCarts + ", purchasesFromSearches=" + purchasesFromSearches
        + '}';
  }
}
