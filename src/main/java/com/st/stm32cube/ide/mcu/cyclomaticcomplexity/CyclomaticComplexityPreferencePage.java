/*
 * Preference page with a grid layout that edits two keys of the shared common preferences store:
 * an integer complexity ceiling and a refresh mode chosen with one of two radio buttons.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Sets the complexity ceiling and the refresh mode of the Cyclomatic Complexity view
 */
public class CyclomaticComplexityPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public CyclomaticComplexityPreferencePage() {
		super(GRID);
		// Sharing the store of MCUPreferencesPlugin means this page edits the node whose .filter
		// default of 10 is set there. Restore Defaults on the ceiling field therefore brings back
		// 10.
		setPreferenceStore(MCUPreferencesPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		// This key must stay equal to MCUPreferencesPlugin.PLUGIN_ID + ".filter", or the field
		// loses that default.
		addField(new IntegerFieldEditor("com.st.stm32cube.common.preferences.filter", //$NON-NLS-1$
				Messages.CyclomaticComplexityView_ComplexityCeiling, getFieldEditorParent()));
		// The buttons sit in one column and store the string "0" for automatic or "1" for manual.
		addField(new RadioGroupFieldEditor("com.st.stm32cube.common.preferences.refresh_manual", //$NON-NLS-1$
				Messages.CyclomaticComplexityPreferencePage_RefreshMode, 1,
				new String[][] { { Messages.CyclomaticComplexityPreferencePage_RefreshAutomatic, "0" }, //$NON-NLS-1$
						{ Messages.CyclomaticComplexityPreferencePage_RefreshManual, "1" } }, //$NON-NLS-1$
				getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
	}
}
