package com.st.stm32cube.ide.common.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileHelper {

	/**
	 * Read a workspace file
	 * @param path the file's workspace path
	 * @return its lines
	 * @throws IOException when it can't be read
	 */
	public static List<String> readLinesWorkspaceFile(String path) throws IOException {
		IPath location = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path)).getLocation();
		if (location == null) {
			throw new IOException("No such workspace file: " + path); //$NON-NLS-1$
		}
		return Files.readAllLines(location.toFile().toPath());
	}
}
