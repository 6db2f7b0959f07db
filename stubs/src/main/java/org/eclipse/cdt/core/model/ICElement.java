/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;

public interface ICElement {
	IResource getResource();

	ICProject getCProject();

	String getElementName();
}
