/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration {
	String getName();

	String getArtifactName();

	String getArtifactExtension();

	/**
	 * @return the project that owns the configuration
	 */
	IResource getOwner();

	ITool[] getToolsBySuperClassId(String id);
}
