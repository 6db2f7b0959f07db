package com.st.stm32cube.ide.mcu.utils.assembly;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instruction of a disassembled ELF (ARM Thumb-2, as objdump prints it)
 */
public class InstructionRecord {
  /**
   * Optional condition code, then optional width, so b, beq.n and blt.w all match.
   */
  private static final String SUFFIX = "(?:eq|ne|cs|hs|cc|lo|mi|pl|vs|vc|hi|ls|ge|lt|gt|le|al)?(?:\\.n|\\.w)?"; //$NON-NLS-1$
  private static final Pattern DIRECT = Pattern.compile("(?:b|bl|blx)" + SUFFIX + "|cbn?z" + SUFFIX); //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * For operands like "8000124 <main+0x4>", group 1 is the hex address and group 2 is the symbol
   * without its offset.
   */
  private static final Pattern TARGET = Pattern.compile("([0-9a-f]+) <([^>+]+)(?:\\+0x[0-9a-f]+)?>"); //$NON-NLS-1$
  private static final Pattern BRANCH_REGISTER = Pattern.compile("(?:bx|blx)" + SUFFIX); //$NON-NLS-1$
  private static final Pattern LOAD_MULTIPLE = Pattern.compile("(?:pop|ldm(?:ia|fd|db|ea)?)" + SUFFIX); //$NON-NLS-1$
  private static final Pattern LOAD_OR_MOVE = Pattern.compile("(?:ldr|mov)" + SUFFIX); //$NON-NLS-1$
  private static final Pattern TABLE_BRANCH = Pattern.compile("tb[bh]" + SUFFIX); //$NON-NLS-1$

  /**
   * The function an instruction belongs to
   */
  public static class Label {
    private final String fLabel;
    String fDemangledName;

    Label(String label) {
      fLabel = label;
      fDemangledName = label;
    }

    /**
     * @return the function's symbol, as the ELF names it
     */
    public String getLabel() {
      return fLabel;
    }

    /**
     * @return the function's C++-demangled name (the symbol for C)
     */
    public String getDemangledName() {
      return fDemangledName;
    }
  }

  private final long fAddress;
  private final String fMnemonic;
  private final String fOperands;
  private final Label fLabel;

  public InstructionRecord(long address, String mnemonic, String operands, Label label) {
    fAddress = address;
    fMnemonic = mnemonic;
    fOperands = operands;
    fLabel = label;
  }

  public long getAddress() {
    return fAddress;
  }

  public Label getLabel() {
    return fLabel;
  }

  /**
   * @return the target address of a branch or call with an immediate target, else -1
   */
  public long getDirectJumpTarget() {
    Matcher target = TARGET.matcher(fOperands);
    // A register blx passes DIRECT but has no <symbol> operand, so it gives -1 and counts as
    // indirect below.
    if (DIRECT.matcher(fMnemonic).matches() && target.find()) {
      return Long.parseLong(target.group(1), 16);
    }
    return -1L;
  }

  /**
   * @return whether it jumps through a register or a load of pc
   */
  public boolean isJumpInstructionIndirect() {
    // Register bx/blx, pc ending a pop/ldm list, ldr/mov into pc, or any tbb/tbh table branch.
    return (BRANCH_REGISTER.matcher(fMnemonic).matches() && getDirectJumpTarget() == -1L)
        || (LOAD_MULTIPLE.matcher(fMnemonic).matches() && fOperands.matches(".*\\bpc\\}.*")) //$NON-NLS-1$
        || (LOAD_OR_MOVE.matcher(fMnemonic).matches() && fOperands.startsWith("pc,")) //$NON-NLS-1$
        || TABLE_BRANCH.matcher(fMnemonic).matches();
  }

  /**
   * @return whether it returns: bx lr, or pc loaded from the stack
   */
  public boolean isReturnInstruction() {
    // Returns are bx lr, pop, ldm from sp (ldmia sp!, {r4, pc}) and ldr pc, [sp...].
    return isJumpInstructionIndirect() && (fOperands.equals("lr") || fMnemonic.startsWith("pop") //$NON-NLS-1$ //$NON-NLS-2$
        || fOperands.matches("(?:sp!?, \\{.*|pc, \\[sp.*)")); //$NON-NLS-1$
  }

  /**
   * @return whether the instruction jumps directly to the first instruction of its own function
   */
  public static boolean isRecursive(InstructionRecord insn, List<InstructionRecord> instructions) {
    // Binary search needs instructions sorted by address. The target must open the function (index
    // 0 or after another label), so loops inside it don't count.
    int target = AssemblyCodeRunner.binarySearch(instructions, insn.getDirectJumpTarget());
    return target != -1 && instructions.get(target).fLabel.fLabel.equals(insn.fLabel.fLabel)
        && (target == 0 || !instructions.get(target - 1).fLabel.fLabel.equals(insn.fLabel.fLabel));
  }

  /**
   * @return whether the instruction jumps directly to a target inside its own function
   */
  public static boolean isJumpThatStaysInSameFunction(InstructionRecord insn) {
    // The symbol in <...> decides, so b.w helper inside unused leaves the function.
    Matcher target = TARGET.matcher(insn.fOperands);
    return insn.getDirectJumpTarget() != -1L && target.find() && target.group(2).equals(insn.fLabel.fLabel);
  }
}
