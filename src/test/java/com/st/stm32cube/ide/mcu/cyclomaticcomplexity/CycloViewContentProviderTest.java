/*
 * Checks that the content provider filters the given complexities by function name against the
 * symbol set, but only while show-only is on, and otherwise returns the array it was given.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser.FunctionComplexity;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Hide dead code keeps only the functions of the linked ELF's symbol set
 */
class CycloViewContentProviderTest {

  @Test
  void hidesFunctionsOutsideTheSymbolSetOnlyWhenOn() {
    FunctionComplexity main = new FunctionComplexity("main.cyclo", "main.c", 5, 5, "main", 3);
    FunctionComplexity dead = new FunctionComplexity("util.cyclo", "util.c", 28, 5, "unused_helper", 2);
    FunctionComplexity[] all = { main, dead };
    CycloViewContentProvider provider = new CycloViewContentProvider();
    // The set name clamp has no entry and adds nothing, and unused_helper is left out of the set,
    // so it is the row that gets hidden.
    provider.setSymbolSet(Set.of("main", "clamp"));

    provider.setShowOnlySymbolSet(true);
    assertArrayEquals(new Object[] { main }, provider.getElements(all));

    provider.setShowOnlySymbolSet(false);
    assertArrayEquals(all, provider.getElements(all));
  }
}
