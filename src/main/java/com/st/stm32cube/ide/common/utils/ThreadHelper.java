/*
 * Hands runnables to the SWT UI thread, either queued with asyncExec, which returns at once, or
 * with syncExec, which blocks until they finish, or runs them in a background system job.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class ThreadHelper {

	public static void runInUiThreadAsync(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	public static void runInUiThreadSync(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		Job.createSystem("Background task", monitor -> { //$NON-NLS-1$
			runnable.run();
		}).schedule();
	}
}
