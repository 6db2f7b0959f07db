/*
 * Supplies the text and icons for a table of function complexity records. Each row shows the
 * function name, a "file:line" location and the complexity number. The function column also gets
 * an icon chosen by comparing the complexity against an integer preference, and the single-column
 * label methods reuse that column.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser.FunctionComplexity;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class CycloViewLabelProvider implements ITableLabelProvider, ILabelProvider {
  
  public static final int COLUMN_FUNCTION = 0;
  public static final int COLUMN_LOCATION = 1;
  public static final int COLUMN_COMPLEXITY = 2;
  
  public CycloViewLabelProvider() {
  }
  
  @Override
  public String getColumnText(Object element, int columnIndex) {
	// Elements of other types, and unknown column indexes, fall through to an empty string.
	if (element instanceof FunctionComplexity) {
	  FunctionComplexity fcyclo = (FunctionComplexity) element;
	  switch (columnIndex) {
	  case COLUMN_FUNCTION:
		return fcyclo.function;
	  case COLUMN_LOCATION:
		return fcyclo.source + ":" + fcyclo.sourceLine; //$NON-NLS-1$
	  case COLUMN_COMPLEXITY:
		return "" + fcyclo.complexity; //$NON-NLS-1$
	  }
	}
	return "";
  }
  
  @Override
  public Image getColumnImage(Object element, int columnIndex) {
	MCUPreferencesPlugin prefPlugin = MCUPreferencesPlugin.getDefault();
	IPreferenceStore store = prefPlugin.getPreferenceStore();
	
	// Unlike getColumnText, there is no type check here, so element must be a FunctionComplexity.
	FunctionComplexity funcComplexity = (FunctionComplexity) element;
	if (columnIndex == COLUMN_FUNCTION) {
	  // The comparison is strict: with a threshold of 10, complexity 10 gets static.gif and 11
	  // gets dead.png. The preference is read on every call.
	  if (funcComplexity.complexity > store.getInt("com.st.stm32cube.common.preferences.filter")) { //$NON-NLS-1$
		return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "dead.png");
	  } else {
		return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "static.gif");
	  }
	}
	return null;
  }
  
  @Override
  public void addListener(ILabelProviderListener listener) {
  }
  
  @Override
  public void dispose() {
  }
  
  @Override
  public boolean isLabelProperty(Object element, String property) {
	// Returning false means no property change forces a label refresh.
	return false;
  }
  
  @Override
  public void removeListener(ILabelProviderListener listener) {
  }

@Override
public Image getImage(Object element) {
	// Plain label providers show only the function column's icon and text.
	return getColumnImage(element, COLUMN_FUNCTION);
}

@Override
public String getText(Object element) {
	return getColumnText(element, COLUMN_FUNCTION);
}

}
