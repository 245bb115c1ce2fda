/*
 * Parses an XML stream of markets and exposes the market values it collected as a list. parse
 * registers a listener for the markets/market path under the markets element and runs the parser.
 * markets() returns that listener's list, so it reflects only what an earlier parse call has fed
 * it.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.string.Path;
import com.velmeria.util.xml.ListListener;
import com.velmeria.util.xml.Registry;
import com.velmeria.util.xml.XmlParser;

import java.io.InputStream;
import java.util.List;

/**
 * Creates a list based on the input provided.
 */
class MarketParser {

	private ListListener marketsListener = new ListListener(Path.parse("markets/market"));

	void parse(InputStream is) throws Exception {
		XmlParser parser = new XmlParser();
		Registry reg = new Registry();
		reg.register("markets", marketsListener); //$NON-NLS-1$

		parser.parse(is, reg);
	}

	/**
	 * @return the markets list
	 */
	List<String> markets() {
		return marketsListener.list();
	}
}
