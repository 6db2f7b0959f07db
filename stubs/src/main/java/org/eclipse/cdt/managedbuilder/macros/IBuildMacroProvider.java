/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {
	int CONTEXT_CONFIGURATION = 3;

	/**
	 * Resolves the ${macro} references of a value; a macro it doesn't know becomes nonexistentMacrosValue.
	 */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException;
}
