/*
 * Reads an XML response and gathers the attribute names for products, ads and categories. Each
 * listener is built for the element path of one list entry and registered at that list's parent
 * element in a new registry on every parse call. The accessor methods return what the same
 * listener instances hold, so they are meant to be called after parse.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.string.Path;
import com.velmeria.util.xml.ListListener;
import com.velmeria.util.xml.Registry;
import com.velmeria.util.xml.XmlParser;

import java.io.InputStream;
import java.util.List;

class AttributeParser {
    private ListListener productAttributeListener = new ListListener(Path.parse("response/function/attributes/product_attributes/attribute"));
    private ListListener adAttributeListener = new ListListener(Path.parse("response/function/attributes/ad_attributes/attribute"));
    private ListListener categoryAttributeListener = new ListListener(Path.parse("response/function/attributes/category_attributes/attribute"));

    /**
     * The registry and parser are local, but the listeners are fields, so repeated calls feed the
     * same three listeners.
     */
    void parse(InputStream is) throws Exception {
        XmlParser parser = new XmlParser();
        Registry reg = new Registry();

        reg.register("response/function/attributes/product_attributes", productAttributeListener);
        reg.register("response/function/attributes/ad_attributes", adAttributeListener);
        reg.register("response/function/attributes/category_attributes", categoryAttributeListener);

        parser.parse(is, reg);
    }

    List<String> productAttributes() {
        return productAttributeListener.list();
    }

    List<String> adAttributes() {
        return adAttributeListener.list();
    }

    List<String> categoryAttributes() {
        return categoryAttributeListener.list();
    }
}
