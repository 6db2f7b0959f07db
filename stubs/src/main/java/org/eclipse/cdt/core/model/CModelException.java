/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.IStatus;

public class CModelException extends org.eclipse.core.runtime.CoreException {
	private static final long serialVersionUID = 1L;

	public CModelException(IStatus status) {
		super(status);
	}
}
