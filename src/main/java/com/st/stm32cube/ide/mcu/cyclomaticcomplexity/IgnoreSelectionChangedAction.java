/*
 * A check-box action that toggles whether the current complexity view reacts to selection changes.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class IgnoreSelectionChangedAction extends Action {

	  public IgnoreSelectionChangedAction(String text) {
		super(text, IAction.AS_CHECK_BOX);
	  }
	  
	  @Override
	  public void run() {
		CyclomaticView view = CyclomaticView.getInstance();
		if (view != null) {
		  view.setHandleSelectionChangedEvents(!view.getHandleSelectionChangedEvents());
		  // Checked means the view ignores selection events, the inverse of the view's flag.
		  // Nothing happens when no view instance exists.
		  this.setChecked(!view.getHandleSelectionChangedEvents());
		}
	  }
	  
	  @Override
	  public String getToolTipText() {
		return Messages.CyclomaticComplexityView_IGNORE_SELECTION_CHANGED;
	  }

}
