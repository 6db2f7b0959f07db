/*
 * Gathers the include paths of a managed-build configuration's C compiler or assembler. Both
 * public methods pass a tool id to one helper. The helper walks every tool of that super-class and
 * reads the option whose id is the tool id plus .option.includepaths.
 */
package com.st.stm32cube.ide.mcu.build.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.CoreException;

public class BuildSetupUtilities {
	private static final String C_COMPILER = "com.st.stm32cube.ide.mcu.gnu.managedbuild.tool.c.compiler"; //$NON-NLS-1$
	private static final String ASSEMBLER = "com.st.stm32cube.ide.mcu.gnu.managedbuild.tool.assembler"; //$NON-NLS-1$

	/**
	 * @return the include paths of the configuration's C compiler
	 */
	public static List<String> getCIncludePaths(IConfiguration config) throws CoreException, BuildException {
		return getIncludePaths(config, C_COMPILER);
	}

	/**
	 * @return the include paths of the configuration's assembler
	 */
	public static List<String> getASMIncludePaths(IConfiguration config) throws CoreException, BuildException {
		return getIncludePaths(config, ASSEMBLER);
	}

	private static List<String> getIncludePaths(IConfiguration config, String toolId) throws BuildException {
		List<String> paths = new ArrayList<>();
		// A configuration can hold several tools of one super-class. Their paths are appended in
		// the order the configuration returns them, and duplicates are kept.
		for (ITool tool : config.getToolsBySuperClassId(toolId)) {
			// A tool without this option adds nothing. So a configuration with no matching tool,
			// or none carrying the option, gives an empty list.
			IOption option = tool.getOptionBySuperClassId(toolId + ".option.includepaths"); //$NON-NLS-1$
			if (option != null) {
				// A BuildException from getIncludePaths is not caught here and reaches the caller.
				paths.addAll(Arrays.asList(option.getIncludePaths()));
			}
		}
		return paths;
	}
}
