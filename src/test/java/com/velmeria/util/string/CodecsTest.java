/*
 * Tests of the string codecs that the connector's bodies and arguments are built with, and of
 * Slugifier.
 */
package com.velmeria.util.string;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CodecsTest {
  @Test
  void listCodecEscapesTheSeparatorAndKeepsNullsAndEmptyElements() {
    ListCodec codec = new ListCodec(';');
    List<String> list = Arrays.asList("a;b", "c\\d", "", "e");
    String encoded = codec.encodeList(list);
    // Each "\\" in the Java literal is one backslash. "a;b" becomes a\;b, the backslash in "c\d"
    // is doubled, and the empty element leaves two separators side by side.
    assertEquals("a\\;b;c\\\\d;;e", encoded);
    assertEquals(list, codec.decodeList(encoded));

    ListCodec withNulls = new ListCodec(',', '\\', '~');
    List<String> nulls = Arrays.asList("x", null, "~", "");
    String encodedNulls = withNulls.encodeList(nulls);
    // null becomes the bare "~" and a literal "~" is escaped. The final empty element leaves
    // nothing after the last comma, so null and "" stay distinct.
    assertEquals("x,~,\\~,", encodedNulls);
    assertEquals(nulls, withNulls.decodeList(encodedNulls));

    assertThrows(IllegalArgumentException.class, () -> new ListCodec('\\', '\\'));
  }

  @Test
  void mapCodecRoundTripsKeysAndValuesHoldingItsReservedCharacters() {
    Map<String, String> map = new LinkedHashMap<>();
    map.put("a=b", "c,d");
    map.put("e", "f\\g");
    MapCodec codec = new MapCodec();
    assertEquals(map, codec.decodeMap(codec.encodeMap(map)));
    assertEquals(Map.of("k", "v"), codec.decodeMap("k=v"));
    // A second unescaped "=" in one entry is refused.
    assertThrows(IllegalArgumentException.class, () -> codec.decodeMap("k=v=w"));
  }

  @Test
  void facetsCodecRoundTripsValueListsAndRefusesABareSeparator() {
    FacetsCodec codec = new FacetsCodec();
    Map<String, List<String>> map = new LinkedHashMap<>();
    map.put("a", List.of("1", "2|3"));
    map.put("b:c", List.of("4,5"));
    String encoded = codec.encodeMap(map);
    // ':' ends a key, '|' separates values and ',' separates entries; each is escaped with a
    // backslash where it is part of a key or value.
    assertEquals("a:1|2\\|3,b\\:c:4\\,5", encoded);
    assertEquals(map, codec.decodeMap(encoded));
    // Spaces around keys and values are trimmed, and a repeated key adds its values to the same
    // list.
    assertEquals(Map.of("a", List.of("1", "2")), codec.decodeMap(" a : 1 | 2 "));
    assertEquals(Map.of("a", List.of("1", "2")), codec.decodeMap("a:1,a:2"));
    assertThrows(IllegalArgumentException.class, () -> codec.decodeMap("a:1:2"));
  }

  @Test
  void textCodecEscapesOnlyItsCharactersAndTheEscape() {
    TextCodec codec = new TextCodec("|^", '!');
    assertEquals("a!|b!^c!!d", codec.encode("a|b^c!d"));
    assertEquals("a|b^c!d", codec.decode("a!|b!^c!!d"));
  }

  @Test
  void slugifierLowercasesFoldsAccentsAndJoinsWordsWithSingleHyphens() {
    // The text is trimmed and lowercased, "é" folds to "e", the run " -- " becomes one hyphen and
    // "!" is dropped.
    assertEquals("cafe-ole", Slugifier.slugify("  Café -- Olé! "));
    assertEquals("start-page", Slugifier.slugify("Start page"));
    // A leading digit gets an underscore prefix, and the underscore in the text is kept.
    assertEquals("_2nd_place", Slugifier.slugify("2nd_place"));
    assertNull(Slugifier.slugify(null));
  }
}
