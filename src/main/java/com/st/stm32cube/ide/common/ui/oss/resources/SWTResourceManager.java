package com.st.stm32cube.ide.common.ui.oss.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Colors, fonts and images, made once and kept for the session
 */
public class SWTResourceManager {
	/**
	 * The folder of a bundle that holds its images
	 */
	private static final String ICONS = "icons/"; //$NON-NLS-1$

	private static final Map<String, Font> fFonts = new HashMap<>();
	private static final Map<String, Image> fImages = new HashMap<>();

	/**
	 * @return a system color; the display owns and keeps it
	 */
	public static Color getColor(int systemColorId) {
		return Display.getDefault().getSystemColor(systemColorId);
	}

	public static Font getFont(Bundle bundle, String name, int height, int style) {
		return fFonts.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getDefault(), name, height, style));
	}

	/**
	 * @return the image at path in the icons folder of the bundle
	 */
	public static Image getImage(Bundle bundle, String path) {
		return fImages.computeIfAbsent(bundle.getSymbolicName() + '/' + path,
				key -> ImageDescriptor.createFromURL(bundle.getEntry(ICONS + path)).createImage());
	}

	/**
	 * @return an image shipped with the resource manager
	 */
	public static Image getOssImage(String name) {
		return getImage(FrameworkUtil.getBundle(SWTResourceManager.class), name);
	}
}
