/*
 * Gives a JFace tree viewer a flat list of function complexity rows, one level deep. The list can
 * be narrowed to functions whose names are in a symbol set supplied by the caller.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser.FunctionComplexity;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class CycloViewContentProvider implements ITreeContentProvider {
  /**
   * Symbol set to filter by
   */
  private Set<String> fSymbolSet = null;

  /**
   * ShowOnlySymbolSet filter enabled?
   */
  private boolean fShowOnlySymbolSet = false;

  public void setSymbolSet(Set<String> symbolSet) {
	fSymbolSet = symbolSet;
  }
  
  public void setShowOnlySymbolSet(boolean showOnlySymbolSet) {
	fShowOnlySymbolSet = showOnlySymbolSet;
  }

  @Override
  public Object[] getElements(Object inputElement) {
	if (inputElement instanceof FunctionComplexity[]) {
		// The filter applies only when the flag is on and a set has been given; for example, input
		// [main, foo] with set {foo} yields [foo]. Otherwise the same array comes back unchanged.
		if (fShowOnlySymbolSet && fSymbolSet != null) {
		  return Arrays.stream((FunctionComplexity[]) inputElement).filter(fcyclo -> fSymbolSet.contains(fcyclo.function)).toArray(FunctionComplexity[]::new);
		} else {
		  return (FunctionComplexity[]) inputElement;
		}
	}
	// Any input that is not a FunctionComplexity array shows as an empty list.
	return new FunctionComplexity[0];
  }
  
  @Override
  public Object[] getChildren(Object parentElement) {
	// Rows have no children, so the tree never expands.
	return null;
  }

  @Override
  public Object getParent(Object element) {
	return null;
  }

  @Override
  public boolean hasChildren(Object element) {
	return false;
  }

}
