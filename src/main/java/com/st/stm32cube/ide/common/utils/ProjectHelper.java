package com.st.stm32cube.ide.common.utils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class ProjectHelper {
	/**
	 * The nature of STM32 MCU projects
	 */
	public static final String MCU_PROJECT_NATURE = "com.st.stm32cube.ide.mcu.MCUProjectNature"; //$NON-NLS-1$

	/**
	 * @return whether the workspace project is open and an STM32 MCU project
	 */
	public static boolean isMCUProject(String projectName) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		try {
			return project.isOpen() && project.hasNature(MCU_PROJECT_NATURE);
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * @return the managed build's default configuration, or null
	 */
	public static IConfiguration getConfigFromProject(IProject project) {
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		return buildInfo == null ? null : buildInfo.getDefaultConfiguration();
	}
}
