package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes the IDE's messages to the Eclipse log of the running platform
 */
public class MCULoggerPlugin {

	/**
	 * Log a debug message when debugging is on
	 * @param pluginId the plug-in that logs
	 * @param debugging whether its debugging is on
	 * @param debugOption the debug option the message belongs to
	 * @param message the message
	 */
	public static void debugLog(String pluginId, boolean debugging, String debugOption, String message) {
		debugLog(pluginId, debugging, debugOption, message, null);
	}

	public static void debugLog(String pluginId, boolean debugging, String debugOption, String message, Throwable t) {
		if (debugging) {
			log(new Status(IStatus.INFO, pluginId, debugOption + ": " + message, t)); //$NON-NLS-1$
		}
	}

	public static void logException(String pluginId, Throwable t, String message) {
		log(new Status(IStatus.ERROR, pluginId, message, t));
	}

	public static void logWarningMessage(String pluginId, String message) {
		log(new Status(IStatus.WARNING, pluginId, message));
	}

	private static void log(IStatus status) {
		Platform.getLog(FrameworkUtil.getBundle(MCULoggerPlugin.class)).log(status);
	}
}
