/*
 * Assembles and links a small Thumb program into a temporary folder with the arm-none-eabi tools,
 * disassembles it, and checks the call graph built from its instructions: the symbol set, which
 * functions nothing calls, caller and callee links, unknown calls, recursion and demangled names.
 * arm-none-eabi-as, ld, objdump and c++filt must be on the PATH, because runTool starts them by
 * name and throws an IOException when one fails.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.utils.assembly.Disassembler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Thumb program linked with arm-none-eabi-ld, disassembled into a call graph whose symbol set hide dead code filters by
 */
class CallGraphTest {
  /**
   * main calls helper both by bl and through blx r3, fact calls itself, unused reaches helper only
   * by the branch b.w, and _Z3fooi is a mangled C++ symbol.
   */
  private static final String PROGRAM = String.join("\n",
      "  .syntax unified", "  .thumb", "  .text",
      "  .global _start", "  .thumb_func", "_start:", "  bl main", "1: b 1b",
      "  .thumb_func", "main:", "  push {r4, lr}", "  bl helper", "  bl fact", "  ldr r3, =helper", "  blx r3",
      "  cmp r0, #0", "  beq 2f", "  nop", "2: pop {r4, pc}",
      "  .thumb_func", "helper:", "  bx lr",
      "  .thumb_func", "fact:", "  push {lr}", "  cbz r0, 3f", "  bl fact", "3: pop {pc}",
      "  .thumb_func", "unused:", "  b.w helper",
      "  .thumb_func", "_Z3fooi:", "  bx lr", "");

  @Test
  void buildsTheCallGraphOfALinkedElf(@TempDir Path dir) throws IOException {
    Files.writeString(dir.resolve("t.s"), PROGRAM);
    Disassembler.runTool("arm-none-eabi-as", "-mcpu=cortex-m4", "-o", dir.resolve("t.o").toString(), dir.resolve("t.s").toString());
    String elf = dir.resolve("t.elf").toString();
    Disassembler.runTool("arm-none-eabi-ld", "-o", elf, dir.resolve("t.o").toString());

    CallGraph cg = CallGraph.fromInstructions(new Disassembler(null, elf).getInstrRecords());

    assertEquals(Set.of("_start", "main", "helper", "fact", "unused", "_Z3fooi"), cg.getSymbolSet());
    Set<String> entries = cg.getGraph().stream().map(n -> n.function).collect(Collectors.toSet());
    // The graph holds only the functions no direct call or branch reaches, so main, helper and
    // fact are found through the calls links.
    assertEquals(Set.of("_start", "unused", "_Z3fooi"), entries);

    Map<String, CallGraphNode> nodes = cg.getGraph().stream()
        .collect(Collectors.toMap(n -> n.function, Function.identity()));
    CallGraphNode start = nodes.get("_start");
    CallGraphNode main = start.calls.iterator().next();
    assertEquals("main", main.function);
    assertEquals(Set.of(start), main.calledBy);
    assertEquals(Set.of("helper", "fact"), main.calls.stream().map(n -> n.function).collect(Collectors.toSet()));
    // blx r3 has no immediate target, so main gets an unknown call, while the loop b 1b stays
    // inside _start and adds no call to it.
    assertTrue(main.hasUnknownCalls());
    assertFalse(start.hasUnknownCalls());

    CallGraphNode fact = main.calls.stream().filter(n -> n.function.equals("fact")).findFirst().get();
    // bl fact targets the first instruction of fact, which marks fact as recursive but leaves its
    // calls empty.
    assertTrue(fact.isRecursive());
    assertTrue(fact.calls.isEmpty());
    assertFalse(fact.hasUnknownCalls());
    CallGraphNode helper = main.calls.stream().filter(n -> n.function.equals("helper")).findFirst().get();
    assertFalse(helper.hasUnknownCalls());
    assertFalse(helper.isRecursive());
    // unused is listed as a caller because its b.w branch counts as a call.
    assertEquals(Set.of(main, nodes.get("unused")), helper.calledBy);

    assertEquals("foo(int)", nodes.get("_Z3fooi").functionDemangled);
  }
}
