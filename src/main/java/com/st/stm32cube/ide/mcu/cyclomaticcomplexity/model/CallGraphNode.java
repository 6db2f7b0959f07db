package com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a node in the function callgraph
 * 
 */
public class CallGraphNode {
  public final Set<CallGraphNode> calls = new HashSet<>();
  public final Set<CallGraphNode> calledBy = new HashSet<>();
  private boolean isDirectlyRecursive = false;
  private boolean isIndirectlyRecursive = false;
  private boolean hasUnknownCalls = false;
  public final Long address;
  public final String function;
  public final String functionDemangled;

  public CallGraphNode(long address, String function, String demangledName) {
    this.address = address;
    this.function = function;
    functionDemangled = demangledName;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((function == null) ? 0 : function.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CallGraphNode other = (CallGraphNode) obj;
    if (function == null) {
      if (other.function != null)
        return false;
    } else if (!function.equals(other.function))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "CallGraphNode [function=" + function + ", functionDemangled=" + functionDemangled + "]";
  }

  /**
   * Is this node recursive?
   * @return true if directly or indirectly recursive
   */
  public boolean isRecursive() {
    return isDirectlyRecursive || isIndirectlyRecursive;
  }

  /**
   * Has this node any unknown calls?
   * @return true if the node has unknown calls
   */
  public boolean hasUnknownCalls() {
    return hasUnknownCalls;
  }

  /**
   * Set whether this node contains direct recursion or not
   * @param recursive
   */
  public void setDirectlyRecursive(boolean recursive) {
    isDirectlyRecursive = recursive;
  }

  /**
   * Set whether this node contains indirect recursion or not
   * @param recursive
   */
  public void setIndirectlyRecursive(boolean recursive) {
    isIndirectlyRecursive = recursive;
  }

  /**
   * Whether or not there are some unknown call nodes (dynamic behavior) from this node.
   * @param hasUnknownCalls
   */
  public void setUnknownCalls(boolean hasUnknownCalls) {
    this.hasUnknownCalls = hasUnknownCalls;
  }

  /**
   * Add a callee to the node
   * @param target
   */
  public void addCalls(CallGraphNode target) {
    calls.add(target);
  }
  
  /**
   * Add a caller of the node
   * @param parent
   */
  public void addCalledBy(CallGraphNode parent) {
    calledBy.add(parent);
  }

}
