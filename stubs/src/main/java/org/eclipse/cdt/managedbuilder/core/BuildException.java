/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
