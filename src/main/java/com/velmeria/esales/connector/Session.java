/*
 * Holds the client-side state of one visitor session and sends its notifications through a
 * Protocol. Each public notify method checks its inputs, packs them into an ArgMap and passes them
 * to the private notify. That method adds the session key, an optional test timestamp and optional
 * customer-key and market headers, then calls protocol.notify with the command as a path. Market
 * and customer key are mutable and are read on every send, so a property notification changes the
 * headers of later notifications. Panel and DynamicPage objects are created bound to this session
 * and its protocol, and end sends the closing notification until one send succeeds, never after
 * that.
 */
package com.velmeria.esales.connector;

import com.velmeria.esales.AttributeValidationUtils;
import com.velmeria.panel.Path;
import com.velmeria.util.string.ListCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Session {

	/**
	 * Header names under which notify sends the current customer key and market; each header is
	 * left out while its field is null.
	 */
	final static String CUSTOMER_KEY_HEADER_NAME = "eSales-customer_key";
	final static String MARKET_HEADER_NAME = "eSales-market";
	
	/**
	 * Property names that notifyProperty mirrors into the local market and customerKey fields as
	 * well as sending them.
	 */
	private static final String PROPERTY_MARKET = "market";
	private static final String PROPERTY_CUSTOMER_KEY = "customer_key";
	
	private final String key;
	private String market;
	private String customerKey;
	private final Protocol protocol;

	
	/**
	 * Read and written only inside the synchronized block of end, so the end notification cannot
	 * be sent twice by racing calls.
	 */
	private boolean ended = false;
	/**
	 * -1 means no timestamp; any value of 0 or more is sent as timestamp_for_testing with every
	 * notification after setTimestamp is called.
	 */
	long timestamp = -1;

	/**
	 * Market and customerKey may be null, in which case notify sends no header for them until
	 * notifyProperty sets one.
	 */
	Session(String key, String customerKey, String market, Protocol protocol) {
		super();
		this.key = key;
		this.protocol = protocol;
		this.market = market;
		this.customerKey = customerKey;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public Panel panel(String path) {
		return new Panel(protocol, this, Path.parse(path));
	}
	
	public DynamicPage dynamicPage(String id) {
		return new DynamicPage(protocol, this, id);
	}

	public void notifyProperty(String name, String value) throws IOException {
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("name cannot be null or empty.");
		if (value == null || value.isEmpty())
			throw new IllegalArgumentException("value cannot be null or empty.");
		ArgMap args = new ArgMap();
		args.put("name", name);
		args.put("value", value);
		// Local state is updated before the send, so this very notification already carries the
		// new market or customer-key header; if the send throws, the local value stays changed.
		if (name.equals(PROPERTY_MARKET)) {
			market = value;
		} else if (name.equals(PROPERTY_CUSTOMER_KEY)) {
			customerKey = value;
		}
		notify("property", args);
	}
	
	public void notifyClick(String ticketEnc) throws IOException {
		if (ticketEnc == null || ticketEnc.isEmpty())
			throw new IllegalArgumentException("ticketEnc cannot be null or empty.");
		ArgMap args = new ArgMap();
		args.put("ticket", ticketEnc);
		notify("click", args);
	}
	
	public void notifyAddingToCart(String ticketEnc) throws IOException {
		if (ticketEnc == null || ticketEnc.isEmpty())
			throw new IllegalArgumentException("ticketEnc cannot be null or empty.");
		ArgMap args = new ArgMap();
		args.put("ticket", ticketEnc);
		notify("adding_to_cart", args);
	}
	
	public void notifyNonEsalesClick(String productKey, String variantKey) throws IOException {
		if (productKey == null || productKey.isEmpty())
			throw new IllegalArgumentException("productKey cannot be null or empty.");
		// A null variantKey means a click on the product only, but an empty string is rejected so
		// the two cases cannot be confused.
		if (variantKey != null && variantKey.isEmpty())
			throw new IllegalArgumentException("variantKey cannot be empty, set it to null if it is a click on only the product.");
		
		ArgMap args = new ArgMap();
		args.put("product_key", productKey);
		args.put("variant_key", variantKey);
		notify("non_esales_click", args);
	}
	
	public void notifyNonEsalesAddingToCart(String productKey, String variantKey) throws IOException {
		if (productKey == null || productKey.isEmpty())
			throw new IllegalArgumentException("productKey cannot be null or empty.");
		if (variantKey != null && variantKey.isEmpty())
			throw new IllegalArgumentException("variantKey cannot be empty, set it to null if it is an adding to cart on only the product.");
		
		ArgMap args = new ArgMap();
		args.put("product_key", productKey);
		args.put("variant_key", variantKey);
		notify("non_esales_adding_to_cart", args);
	}
	
	
	public void notifyPayment(Order order) throws IOException {
		// A null order yields a null encoding and so hits the same IllegalArgumentException as an
		// order that serializes to an empty string.
		@SuppressWarnings("deprecation") String orderEnc = order == null? null : order.serialize();
		if (orderEnc == null || orderEnc.isEmpty())
			throw new IllegalArgumentException("order cannot be null or empty.");
		ArgMap args = new ArgMap();
		args.put("order", orderEnc);
		args.put("product_keys", "");
		notify("payment", args);
	}
	
	@Deprecated
	public void notifyPayment(Iterable<String> productKeys) throws IOException {
		// NaN is the marker for no total, so the overload below leaves order_value out entirely.
		notifyPayment(productKeys, Double.NaN);
	}
	
	@Deprecated
	public void notifyPayment(Iterable<String> productKeys, double totalValue) throws IOException {
		// productKeys is iterated twice, once to validate every key and once to encode them, so it
		// must yield the same elements both times; one bad key aborts before anything is sent,
		// while an empty iterable passes and is sent as an empty list.
		ArgMap args = new ArgMap();
		if (!Double.isNaN(totalValue))
			args.put("order_value", String.valueOf(totalValue));

		// verify list given
		for (String productKey : productKeys)
			if (!AttributeValidationUtils.forProducts().validItemKey(productKey))
				throw new IllegalArgumentException("Invalid product key: " + productKey);
		// send		
		args.put("product_keys", new ListCodec(',').encodeList(productKeys));
		notify("payment", args);
	}

	@Deprecated
	public void notifyPayment(SKUList skus) throws IOException {
		notifyPayment(skus, Double.NaN);
	}

	@Deprecated
	public void notifyPayment(SKUList skus, double totalValue) throws IOException {
		// Unlike the Iterable overload, an empty SKU list is rejected here before any notification
		// is built.
		if (skus == null || skus.isEmpty())
			throw new IllegalArgumentException("No sku:s were provided for the payment notification, the sku list must not be empty");
		
		ArgMap args = new ArgMap();
		if (!Double.isNaN(totalValue))
			args.put("order_value", String.valueOf(totalValue));
		
		args.put("skus", skus.build());
		notify("payment", args);
	}

	@Deprecated
	public void notifyPayment(String ticketEnc) throws IOException {
		notifyPayment(ticketEnc, Double.NaN);
	}
	
	@Deprecated
	public void notifyPayment(String ticketEnc, double totalValue) throws IOException {
		if (ticketEnc == null || ticketEnc.isEmpty())
			throw new IllegalArgumentException("ticketEnc cannot be null or empty.");
		// Wraps the ticket in a one-line Order; a given totalValue becomes that line's unit
		// selling price, and the order goes through notifyPayment(Order) with its checks.
		Order order = new Order();
		Order.Line line = order.addTicket(ticketEnc);
		if (!Double.isNaN(totalValue))
			line.putUnitSellingPrice(totalValue);
		
		notifyPayment(order);
	}
	
	public void notifyRating(String productKey, int rating) throws IOException {
		if (productKey == null || productKey.isEmpty())
			throw new IllegalArgumentException("productKey cannot be null or empty.");
		ArgMap args = new ArgMap();
		args.put("product_key", productKey);
		args.put("rating", Integer.toString(rating));
		notify("rating", args);
	}
	
	
	private void notify(String command, ArgMap args) throws IOException {
		Map<String, String> customHeaders = new HashMap<>();
		// Every command gets the session key added here, so callers never put it themselves.
		args.put("session_key", key);

		if (customerKey != null) {
			customHeaders.put(CUSTOMER_KEY_HEADER_NAME, customerKey);
		}
		
		if (market != null) {
			customHeaders.put(MARKET_HEADER_NAME, market);
		}
		
		if (timestamp >= 0) {
			args.put("timestamp_for_testing", Long.toString(timestamp));
		}
		// The command becomes the path, so notifyClick sends to "/click" and end sends to "/end".
		protocol.notify("/" + command, args, customHeaders);
	}

	public boolean end() {
		try {						
			// The check, send and flag update run under the instance lock; ended is set only after
			// notify returns, so after an IOException it stays false and a later call tries again.
			synchronized (this) { 
				if (!ended) {
					notify("end", new ArgMap());
					ended = true;
				}
			}
			// Also returns true when the session had already ended, without sending anything.
			return true;
		} catch (IOException e) {			
			return false;
		}
	}
	
	public final String key() {
		return key;
	}

	public final String market() {
		return market;
	}
	
	public final String customerKey() {
		return customerKey;
	}

}
