package com.velmeria.esales.market;

/**
 * Market related constants
 */
public class MarketConstants {

	/** Value for unknown markets */
	public static final String UNKNOWN_MARKET = "Unknown";
}
