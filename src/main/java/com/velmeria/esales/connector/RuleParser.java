/*
 * Reads a rules XML document in one pass with an XmlParser and a Registry. Two ListListener
 * instances are registered under the scan_rules and string_rules sections, each set up for the
 * class elements beneath its section. Call parse first; scanRules and stringRules then return what
 * those listeners hold.
 */
package com.velmeria.esales.connector;

import com.velmeria.util.string.Path;
import com.velmeria.util.xml.ListListener;
import com.velmeria.util.xml.Registry;
import com.velmeria.util.xml.XmlParser;

import java.io.InputStream;
import java.util.List;

//Helper class to parse out the scan rules and string rules from a rules document.
class RuleParser {
    private ListListener scanRuleListener = new ListListener(Path.parse("rules/scan_rules/class"));
    private ListListener stringRuleListener = new ListListener(Path.parse("rules/string_rules/class"));

    void parse(InputStream is) throws Exception {
        XmlParser parser = new XmlParser();
        Registry reg = new Registry();
        // Each listener is registered at its section path, while its own Path selects the class
        // children inside that section.
        reg.register("rules/scan_rules", scanRuleListener);
        reg.register("rules/string_rules", stringRuleListener);
        parser.parse(is, reg);
    }

    List<String> scanRules() {
        return scanRuleListener.list();
    }

    List<String> stringRules() {
        return stringRuleListener.list();
    }
}
