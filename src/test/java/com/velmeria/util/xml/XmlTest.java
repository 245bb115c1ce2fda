/*
 * Tests of the XML utilities that the reports and the connector's parsers rest on: the writers'
 * escaping, XmlParser with a Registry of listeners, and XmlScanner.
 */
package com.velmeria.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.velmeria.util.string.Path;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlTest {
  @Test
  void writersEscapeMarkupAndRefuseIllegalCharacters() throws Exception {
    StringBuilder sb = new StringBuilder();
    XmlPrintWriter print = new XmlPrintWriter(sb);
    print.appendElement("a", "x<y & 'z' > \"w\"", print.attribute("k", "1\"2")).flush();
    assertEquals("<a k=\"1&quot;2\">x&lt;y &amp; &apos;z&apos; &gt; &quot;w&quot;</a>", sb.toString());
    assertThrows(IllegalCharacterException.class, () -> print.appendCData("bell\u0007"));

    StringWriter w = new StringWriter();
    XmlFilterWriter filter = new XmlFilterWriter(w);
    filter.appendElement("a", "x<y & z").flush();
    assertEquals("<a>x&lt;y &amp; z</a>", w.toString());
    assertThrows(IllegalCharacterException.class, () -> filter.appendCData("nul\u0000"));
  }

  @Test
  void registryHandsEachRegisteredPathToItsListener() throws Exception {
    ListListener scan = new ListListener(Path.parse("rules/scan_rules/class"));
    ListListener string = new ListListener(Path.parse("rules/string_rules/class"));
    Registry registry = new Registry();
    registry.register("rules/scan_rules", scan);
    registry.register("rules/string_rules", string);
    new XmlParser().parse("<rules><scan_rules><class>words</class><class>chars</class></scan_rules>"
        + "<other><class>ignored</class></other><string_rules><class>lowercase</class></string_rules></rules>", registry);
    assertEquals(List.of("words", "chars"), scan.list());
    assertEquals(List.of("lowercase"), string.list());
    // An external DTD is not loaded, so a missing one fails nothing.
    new XmlParser().parse("<!DOCTYPE rules SYSTEM \"file:///no/such/dir/rules.txt\">"
        + "<rules><string_rules><class>upper</class></string_rules></rules>", registry);
    assertEquals(List.of("lowercase", "upper"), string.list());
  }

  @Test
  void scannerReadsTagsAttributesAndTextInTurnAndRefusesTheWrongEndTag() throws Exception {
    XmlScanner scanner = new XmlScanner("<r><item id=\"7\" kind=\"a\">text &amp; more</item>\n<item/></r>");
    assertTrue(scanner.startTag("r"));
    assertFalse(scanner.startTag("price"));
    assertTrue(scanner.startTag("item"));
    assertEquals("id", scanner.attribute().name());
    assertEquals("a", scanner.attribute().value());
    assertNull(scanner.attribute());
    assertEquals("text & more", scanner.characters().toString());
    scanner.endTag("item");
    assertEquals("item", scanner.startTag());
    scanner.endTag("item");
    FormatException e = assertThrows(FormatException.class, () -> scanner.endTag("item"));
    assertTrue(e.getMessage().startsWith("Expected </item>, found"), e.getMessage());
    scanner.endTag("r");
    scanner.endOfDocument();
  }
}
