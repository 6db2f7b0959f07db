/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {
	IProject getProject();

	IBinaryContainer getBinaryContainer() throws CModelException;

	IArchiveContainer getArchiveContainer() throws CModelException;
}
