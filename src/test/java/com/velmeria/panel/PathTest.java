/*
 * Tests of the panel paths that panel answers are placed by: the ancestors of absolute and
 * relative paths.
 */
package com.velmeria.panel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathTest {
  @Test
  void ancestorsRunNearestFirstUpToTheRootOrTheTopRelativeName() {
    assertEquals(List.of(Path.parse("/a/b"), Path.parse("/a"), Path.root()), Path.parse("/a/b/c").ancestors());
    assertEquals(List.of(Path.parse("a/b"), Path.parse("a")), Path.parse("a/b/c").ancestors());
  }
}
