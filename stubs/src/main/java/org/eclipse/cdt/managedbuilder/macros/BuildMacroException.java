/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.core.runtime.IStatus;

public class BuildMacroException extends org.eclipse.core.runtime.CoreException {
	private static final long serialVersionUID = 1L;

	public BuildMacroException(IStatus status) {
		super(status);
	}
}
