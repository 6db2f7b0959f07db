/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {
	IOption getOptionBySuperClassId(String id);
}
