/*
 * Keeps one lazily created preference store on the instance scope of the common preferences node,
 * with a default of 10 for the key ending in .filter. Callers reach the store through getDefault,
 * which is synchronized so that two threads making the first call at once cannot build two stores.
 */
package com.st.stm32cube.common.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The IDE's common preferences, on the instance-scope node com.st.stm32cube.common.preferences
 */
public class MCUPreferencesPlugin {
	public static final String PLUGIN_ID = "com.st.stm32cube.common.preferences"; //$NON-NLS-1$

	private static MCUPreferencesPlugin plugin;

	private final IPreferenceStore fPreferenceStore;

	private MCUPreferencesPlugin() {
		// Defaults set on the store are what a preference page's Restore Defaults falls back to.
		// Values saved for these keys then override them.
		fPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
		// Complexity above which a function is marked
		fPreferenceStore.setDefault(PLUGIN_ID + ".filter", 10); //$NON-NLS-1$
	}

	public static synchronized MCUPreferencesPlugin getDefault() {
		if (plugin == null) {
			plugin = new MCUPreferencesPlugin();
		}
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return fPreferenceStore;
	}
}
