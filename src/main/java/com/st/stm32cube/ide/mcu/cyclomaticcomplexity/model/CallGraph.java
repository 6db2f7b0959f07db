package com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model;

import com.st.stm32cube.ide.mcu.utils.assembly.AssemblyCodeRunner;
import com.st.stm32cube.ide.mcu.utils.assembly.InstructionRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a callgraph of the compiled program.
 * The entry points of the program have an empty 'calledBy' set.
 *
 */
public class CallGraph {
  /**
   * The entry nodes in the call graph
   */
  private final List<CallGraphNode> fNodes;
  
  /**
   * The list of all symbols (in the call graph)
   */
  private final Set<String> fSymbolSet;

  
  /**
   * Private constructor
   * @param nodes
   * @param symbolSet
   */
  private CallGraph(List<CallGraphNode> nodes, Set<String> symbolSet) {
    fNodes = nodes;
    fSymbolSet = symbolSet;
  }
  
  /**
   * Get the call graph nodes
   * @return the call graph nodes
   */
  public List<CallGraphNode> getGraph() {
    return fNodes;
  }
  
  //*****************************
  //********* CONSTRUCTION METHOD
  //*****************************

  /**
   * Construct a call-graph from a list of instructions
   */
  public static CallGraph fromInstructions(List<InstructionRecord> instructions) {
	// Nodes are keyed by label, so every instruction with the same label shares one node.
	Map<String, CallGraphNode> haystack = new HashMap<>();

	for (final InstructionRecord insn: instructions) {
	  String function = insn.getLabel().getLabel();
	  CallGraphNode node = findOrCreateNode(haystack, insn.getAddress(), function, insn.getLabel().getDemangledName());
	  
	  //Unknown branch, save the fact that we couldn't analyze it for up-stream nodes
	  if (insn.isJumpInstructionIndirect() && !insn.isReturnInstruction()) {
		// An indirect jump other than a return has no target that can be resolved here, so the
		// caller is only flagged.
		node.setUnknownCalls(true);
	  
	  // Jump to a new context
	  } else if (insn.getDirectJumpTarget() != -1L) {

		//if direct recursion
		if (InstructionRecord.isRecursive(insn, instructions)) {
		  // Recursion is tested first, so a call to the function's own label sets a flag instead
		  // of adding a self edge.
		  node.setDirectlyRecursive(true);

		} else if (!InstructionRecord.isJumpThatStaysInSameFunction(insn)) {
		  //Save the fact that we jump
		  long targetAddress = insn.getDirectJumpTarget();

		  // The binary search needs the instructions ordered by address. A result of -1 means the
		  // target is not among them.
		  int targetInsnIndex = AssemblyCodeRunner.binarySearch(instructions, targetAddress);
		  if (targetInsnIndex == -1) {
            //we have an unknown call
			node.setUnknownCalls(true);
		  } else {
			InstructionRecord targetInsn = instructions.get(targetInsnIndex);
			final String functionName = targetInsn.getLabel().getLabel();
			final String demangledName = targetInsn.getLabel().getDemangledName();
			final CallGraphNode targetNode = findOrCreateNode(haystack, targetInsn.getAddress(), functionName, demangledName);
			
			// Edges are stored both ways. The calledBy side decides the entry points below.
			targetNode.addCalledBy(node);
			node.addCalls(targetNode);
		  }
		}
	  }
	}
	
	List<CallGraphNode> entries = new ArrayList<CallGraphNode>();

	//Extract entry points
	for (CallGraphNode node : haystack.values()) {
	  // A node that no other node calls is a root.
	  if (node.calledBy.isEmpty()) {
		entries.add(node);
	  }
	}
	// Nodes that can only be reached through cycles, such as A calling B and B calling A, are not
	// reachable from any root without this step.
	addRemainingFreestandingEntryPoints(entries, new HashSet<CallGraphNode>(haystack.values()));
	return new CallGraph(entries, haystack.keySet());
  }

  /**
   * Iteratively processes entry points into the graph, until all nodes
   * have been processed.
   * @param entries
   * @param remaining
   */
  private static void addRemainingFreestandingEntryPoints(List<CallGraphNode> entries, Set<CallGraphNode> remaining) {
	Set<CallGraphNode> included = new HashSet<CallGraphNode>();
	for (;;) {
      updateIncludedFromEntryPoints(included, entries);
	  
	  //Remove those processed from the set of nodes
      remaining.removeAll(included);

      //If all processed - we're done
      if (remaining.isEmpty()) {
        break;
      }
      
      //We have another set of nodes to process - pick the next function by name
      CallGraphNode node = remaining.stream().sorted((a,b) -> {
        if (a.function != null) {
          return a.function.compareTo(b.function);
        } else if (b.function == null) {
          return 0;
        } else {
          return 1;
        }
      }).findFirst().get();
      
      //make it an entry point
      entries.add(node);
	}
  }
  
  /**
   * Update the set of nodes we have processed, based on the entry points in the graph
   * @param included
   * @param entries
   */
  private static void updateIncludedFromEntryPoints(Set<CallGraphNode> included, List<CallGraphNode> entries) {
    Deque<CallGraphNode> toVisit = new ArrayDeque<CallGraphNode>();
    toVisit.addAll(entries);
    while (!toVisit.isEmpty()) {
      CallGraphNode node = toVisit.pop();
      // Already included nodes are not expanded again, so cycles terminate and later passes do not
      // revisit earlier subgraphs.
      if (!included.contains(node)) {
        included.add(node);
        toVisit.addAll(node.calls);
      }
    }
  }
  
  /**
   * Find or create a node given this function name
   * @param haystack
   * @param address
   * @param function
   * @param demangledName
   * @return the existing or new node
   */
  private static CallGraphNode findOrCreateNode(Map<String, CallGraphNode> haystack, long address, String function, String demangledName) {
  	// The first instruction seen for a label fixes the node's address and demangled name. Later
  	// ones are ignored.
  	CallGraphNode node = haystack.get(function);
  	if (node == null) {
	  node = new CallGraphNode(address, function, demangledName);
	  haystack.put(function, node);
  	}
  	return node;
  }

  /**
   * Get all the symbols in the callgraph (functions)
   * @return all the symbols in the call graph
   */
  public Set<String> getSymbolSet() {
    return fSymbolSet;
  }
  
  /**
   * Get an empty callgraph
   * @return an empty callgraph
   */
  public static CallGraph emptyGraph() {
    return new CallGraph(Collections.emptyList(), Collections.emptySet());
  }
  
}
