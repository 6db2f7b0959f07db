package com.st.stm32cube.ide.mcu.utils.assembly;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * Disassembles the code of an ELF with arm-none-eabi-objdump.
 */
public class Disassembler {
  private static final Pattern FUNCTION_LINE = Pattern.compile("[0-9a-f]+ <(.+)>:"); //$NON-NLS-1$
  private static final Pattern INSTRUCTION_LINE = Pattern.compile("\\s*([0-9a-f]+):\\t[0-9a-f ]+\\t([^.\\s]\\S*)(?:\\s+(.*))?"); //$NON-NLS-1$

  private final String fElfPath;

  /**
   * @param config the build configuration of the ELF; its tool chain is the arm-none-eabi one on the PATH
   * @param elfPath the ELF to disassemble
   */
  public Disassembler(IConfiguration config, String elfPath) {
    fElfPath = elfPath;
  }

  /**
   * Get the instructions of the ELF's code
   * @return the instructions, in address order
   * @throws IOException when objdump or c++filt can't be run or fail
   */
  public List<InstructionRecord> getInstrRecords() throws IOException {
    List<InstructionRecord> records = new ArrayList<>();
    Map<String, InstructionRecord.Label> labels = new LinkedHashMap<>();
    InstructionRecord.Label label = null;
    for (String line : runTool("arm-none-eabi-objdump", "-d", fElfPath)) { //$NON-NLS-1$ //$NON-NLS-2$
      Matcher function = FUNCTION_LINE.matcher(line);
      Matcher insn = INSTRUCTION_LINE.matcher(line);
      if (function.matches()) {
        label = labels.computeIfAbsent(function.group(1), InstructionRecord.Label::new);
      } else if (label != null && insn.matches()) {
        String operands = insn.group(3) == null ? "" : insn.group(3).split("\\t[@;]")[0]; //$NON-NLS-1$ //$NON-NLS-2$
        records.add(new InstructionRecord(Long.parseLong(insn.group(1), 16), insn.group(2), operands, label));
      }
    }
    List<String> command = new ArrayList<>(labels.keySet());
    command.add(0, "arm-none-eabi-c++filt"); //$NON-NLS-1$
    List<String> demangled = runTool(command.toArray(new String[0]));
    int i = 0;
    for (InstructionRecord.Label l : labels.values()) {
      l.fDemangledName = demangled.get(i++);
    }
    records.sort(Comparator.comparingLong(InstructionRecord::getAddress));
    return records;
  }

  /**
   * Run a tool and get what it prints
   * @param command the tool and its arguments
   * @return the lines it printed
   * @throws IOException when it can't be run or exits with an error
   */
  public static List<String> runTool(String... command) throws IOException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getOutputStream().close();
    List<String> lines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        lines.add(line);
      }
      if (process.waitFor() != 0) {
        throw new IOException(command[0] + " failed: " + String.join("\n", lines)); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(command[0] + " interrupted", e); //$NON-NLS-1$
    }
    return lines;
  }
}
