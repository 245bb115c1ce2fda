/*
 * Sends visitor notifications to the server on behalf of browser-side code. Each method copies its
 * arguments into a map under fixed parameter names. It then passes the map to the connector's
 * protocol as a notification whose path is the given type with a leading slash. The variants
 * differ in which parameters they send and in whether they send headers; only notifyWithProperties
 * builds headers, from the customer key and the market. The public nine-argument
 * notifyWithProperties delegates to a package-level version that can also add a timestamp for
 * tests.
 */
package com.velmeria.esales.connector;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Class for JavaScript engineers to report internal and external user notifications.
 * </p>
 */
public class JavaScriptNotifier {

	private JavaScriptNotifier() {}

	/**
	 * <p>
	 * Reports a notification of the given type, including a user defined property.
	 * </p>
	 *
	 * @param connector
	 *            the connector for the service
	 * @param sessionKey
	 *            a session specific key used by eSales to relate different actions to the same visitor
	 * @param id
	 *            the id reported
	 * @param type
	 *            the notification type, appended to the notification path
	 * @param ticket
	 *            an optional id for internal eSales use
	 * @param propertyName
	 *            the name of the custom property reported
	 * @param propertyValue
	 *            the value of the custom property reported
	 * @param productKey
	 *            the product key reported
	 * @param rating
	 *            the rating reported
	 *
	 * @throws IOException
	 */
	@Deprecated
	public static void notify(final Connector connector, final String sessionKey, final String id, final String type, final String ticket, final String propertyName, final String propertyValue, final String productKey, final String rating) throws IOException {
		// All seven values are put under these keys even when null; name and value carry the
		// custom property, which no other variant sends.
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("id", id);
		arguments.put("ticket", ticket);
		arguments.put("name", propertyName);
		arguments.put("value", propertyValue);
		arguments.put("product_key", productKey);
		arguments.put("rating", rating);
		arguments.put("session_key", sessionKey);
		// The type gets a slash in front, so a type of click becomes the path /click; no headers
		// are passed.
		connector.protocol().notify("/" + type, arguments, null);
	}
	
	/**
	 * <p>
	 * Reports a notification of the given type.
	 * </p>
	 *
	 * @param connector
	 *            the connector for the service
	 * @param sessionKey
	 *            a session specific key used by eSales to relate different actions to the same visitor
	 * @param id
	 *            the id reported
	 * @param type
	 *            the notification type, appended to the notification path
	 * @param ticket
	 *            an optional id for internal eSales use
	 * @param productKey
	 *            the product key reported
	 * @param rating
	 *            the rating reported
	 *
	 * @throws IOException
	 *
	 * @see #notifyWithProperties(Connector, String, String, String, String, String, String, String, String)
	 */
	public static void notify(final Connector connector, final String sessionKey, final String id, final String type, final String ticket, final String productKey, final String rating) throws IOException {
		// Same keys as the deprecated variant, without name and value.
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("id", id);
		arguments.put("ticket", ticket);
		arguments.put("product_key", productKey);
		arguments.put("rating", rating);
		arguments.put("session_key", sessionKey);
		connector.protocol().notify("/" + type, arguments, null);
	}

	/**
	 * <p>
	 * Reports a notification of the given type. The customer key and market, when not null, are sent as headers.
	 * </p>
	 *
	 * @param connector
	 *            the connector for the service
	 * @param sessionKey
	 *            a session specific key used by eSales to relate different actions to the same visitor
	 * @param customerKey
	 *            the customer key, sent as a header if not null
	 * @param market
	 *            the market, sent as a header if not null
	 * @param id
	 *            the id reported
	 * @param type
	 *            the notification type, appended to the notification path
	 * @param ticket
	 *            an optional id for internal eSales use
	 * @param productKey
	 *            the product key reported
	 * @param rating
	 *            the rating reported
	 *
	 * @throws IOException
	 */
	public static void notifyWithProperties(final Connector connector, final String sessionKey, final String customerKey, final String market, final String id, final String type, final String ticket, final String productKey, final String rating) throws IOException {
		// Passes null for the test timestamp, so this public method never sends one.
		notifyWithProperties(connector, sessionKey, customerKey, market, id, type, ticket, productKey, rating, null);
	}
	
	/**
	 * Package-level so that code in the same package can supply fakeTimestamp; other callers reach
	 * it only through the nine-argument overload.
	 */
	static void notifyWithProperties(final Connector connector, final String sessionKey, final String customerKey, final String market, final String id, final String type, final String ticket, final String productKey, final String rating, final String fakeTimestamp) throws IOException {
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("id", id);
		arguments.put("ticket", ticket);
		arguments.put("product_key", productKey);
		arguments.put("rating", rating);
		arguments.put("session_key", sessionKey);
		if (fakeTimestamp != null) // Only used from test
			arguments.put("timestamp_for_testing", fakeTimestamp); 
		// Each header is added only when its value is non-null, so the map may be empty but is
		// never null, unlike the notify variants, which pass null.
		Map<String, String> headers = new HashMap<String, String>();
		if (customerKey != null) {
			headers.put("eSales-customer_key", customerKey);
		}
		if (market != null) {
			headers.put("eSales-market", market);
		}
		connector.protocol().notify("/" + type, arguments, headers);
	}
}
