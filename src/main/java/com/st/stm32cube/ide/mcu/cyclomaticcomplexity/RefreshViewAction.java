/*
 * A push-button action that asks the complexity view to refresh. Its enabled state follows the
 * refresh-mode value in the shared common preferences node.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class RefreshViewAction extends Action {
  IPreferenceStore preferenceStore;

  public RefreshViewAction(String text) {
	super(text, IAction.AS_PUSH_BUTTON);
	// The raw node is read inside the listener to get the current value, while the scoped store
	// below supplies the change events.
	IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.st.stm32cube.common.preferences"); //$NON-NLS-1$

	// Listener for changes to preferences - enable manual refresh only when the refresh mode is manual
	preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.st.stm32cube.common.preferences"); //$NON-NLS-1$
	// The listener runs only on later changes, so until the refresh_manual key changes the action
	// keeps Action's default enabled state.
	preferenceStore.addPropertyChangeListener(e -> {
	  if (e.getProperty().equals("com.st.stm32cube.common.preferences.refresh_manual")) { //$NON-NLS-1$
		// A missing key defaults to "1", which enables the action; any other stored value disables
		// it.
		String newValue = preferences.get("com.st.stm32cube.common.preferences.refresh_manual", Integer.toString(1)); //$NON-NLS-1$
		this.setEnabled(newValue.equals(Integer.toString(1)));
	  }
	});
  }

  @Override
  public void run() {
	// The current view instance is looked up at run time, not held by the action.
	CyclomaticView.doRefresh(CyclomaticView.getInstance());
  }

  @Override
  public String getToolTipText() {
	return Messages.CyclomaticComplexityView_REFRESH;
  }
}
