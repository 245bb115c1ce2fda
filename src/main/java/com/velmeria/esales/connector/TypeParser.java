/*
 * Parses an XML stream and returns the list that ListListener gathers for elements at the path
 * types/type; parser errors propagate as Exception.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.string.Path;
import com.velmeria.util.xml.ListListener;
import com.velmeria.util.xml.XmlParser;

import java.io.InputStream;
import java.util.List;

class TypeParser {

	List<String> parse(InputStream is) throws Exception { 
		ListListener listener = new ListListener(Path.parse("types/type"));
		XmlParser parser = new XmlParser();
		parser.parse(is, listener);
		return listener.list();			
	}
}
