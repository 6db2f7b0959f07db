/*
 * Keeps the running plug-in instance in a static field, which start sets and stop clears, so that
 * static helpers can reach the plug-in log and debug flag. log passes a status to the plug-in log.
 * The two debugTrace methods build a message only when debugging is on, and forward it to the
 * shared MCU logger under PLUGIN_ID, prefixed with the time in milliseconds and the thread name.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.cyclomaticcomplexity"; //$NON-NLS-1$

	private static Activator plugin;
	
	public Activator() {
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is published only after the superclass start has finished, so getDefault
		// returns null until the bundle is fully started.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The static reference is cleared before the superclass stop runs.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Get the default instance
	 * @return the plugin instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	
	/**
	 * Log a status
	 * @param status
	 */
	public static void log(IStatus status) {
		// Requires start to have run; plugin is null before start and after stop.
		plugin.getLog().log(status);
	}
	
	//******************************
	//******** DEBUG METHODS *******
	//******************************
	
	public static void debugTrace(String debugOption, String format, Object... args) {
		// The format string is expanded only when debugging, so disabled traces skip the
		// String.format cost.
		if (plugin.isDebugging()) {
			String msg = String.format(format, args); 
			MCULoggerPlugin.debugLog(PLUGIN_ID, true, debugOption, String.format("[%d] Thread %s: %s", System.currentTimeMillis(), Thread.currentThread().getName(), msg)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Same as the overload above, but also hands the throwable to the logger.
	 */
	public static void debugTrace(String debugOption, Throwable t, String format, Object... args) {
		if (plugin.isDebugging()) {
			String msg = String.format(format, args); 
			MCULoggerPlugin.debugLog(PLUGIN_ID, true, debugOption, String.format("[%d] Thread %s: %s", System.currentTimeMillis(), Thread.currentThread().getName(), msg), t); //$NON-NLS-1$
		}
	}
}
