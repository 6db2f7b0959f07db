package com.st.stm32cube.ide.mcu.utils.assembly;

import java.util.List;

/**
 * Look-ups in a disassembled program
 */
public class AssemblyCodeRunner {

  /**
   * Find the instruction at an address
   * @param instructions the instructions, in address order
   * @param address the address
   * @return the index of the instruction at that address, -1 when there is none
   */
  public static int binarySearch(List<InstructionRecord> instructions, long address) {
    int low = 0;
    int high = instructions.size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      long midAddress = instructions.get(mid).getAddress();
      if (midAddress < address) {
        low = mid + 1;
      } else if (midAddress > address) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -1;
  }
}
