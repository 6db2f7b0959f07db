package com.st.stm32cube.common.utils.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtils {

	/**
	 * Find files in a folder tree
	 * @param directory the folder
	 * @param pattern the pattern that the file names match
	 * @return the absolute paths of all files under the folder whose names match
	 */
	public static List<String> findFilesRecursively(File directory, Pattern pattern) {
		List<String> found = new ArrayList<>();
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					found.addAll(findFilesRecursively(file, pattern));
				} else if (pattern.matcher(file.getName()).matches()) {
					found.add(file.getAbsolutePath());
				}
			}
		}
		return found;
	}
}
