/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.core.model;

public interface IBinaryContainer extends ICElement {
	IBinary[] getBinaries() throws CModelException;
}
