/*
 * Checks that the shared comparator orders strings by the numeric value of their digit runs, not
 * character by character.
 */
package com.st.stm32cube.ide.common.utils.strings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The view sorts its columns in natural order
 */
class NaturalOrderComparatorTest {
  private final NaturalOrderComparator fComparator = NaturalOrderComparator.getInstance();

  @Test
  void digitsCompareByValueInsideText() {
    // Character order would put "12" first because '1' sorts before '2', but by value 2 is less
    // than 12.
    assertTrue(fComparator.compare("2", "12") < 0);
    assertTrue(fComparator.compare("main.c:9", "main.c:10") < 0);
    assertTrue(fComparator.compare("main.c:10", "util.c:3") < 0);
    // The number runs are equal (10 and 10), so the letters after them decide the order.
    assertTrue(fComparator.compare("task10b", "task10a") > 0);
    assertTrue(fComparator.compare("clamp", "clamp2") < 0);
    assertEquals(0, fComparator.compare("main.c:10", "main.c:10"));
  }
}
