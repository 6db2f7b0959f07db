/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The managed build, read from the project's .cproject as STM32 projects write it.
 */
public class ManagedBuildManager {
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

	/**
	 * @return the build information of the resource's project, null when it has no .cproject
	 */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		IProject project = resource.getProject();
		IPath location = project.getLocation();
		File cproject = location == null ? null : location.append(".cproject").toFile(); //$NON-NLS-1$
		if (cproject == null || !cproject.isFile()) {
			return null;
		}
		try {
			NodeList configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cproject)
					.getElementsByTagName("configuration"); //$NON-NLS-1$
			for (int i = 0; i < configurations.getLength(); i++) {
				Element parent = (Element) configurations.item(i).getParentNode();
				if ("cdtBuildSystem".equals(parent.getAttribute("moduleId"))) { //$NON-NLS-1$ //$NON-NLS-2$
					Configuration config = new Configuration(project, (Element) configurations.item(i));
					// The stub treats the first cdtBuildSystem configuration in the file as the
					// default one. CDT instead returns the configuration marked as default in the
					// project description.
					return () -> config;
				}
			}
		} catch (Exception e) {
			// not a readable .cproject
		}
		return null;
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		return ManagedBuildManager::resolveValue;
	}

	private static String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			int contextType, Object contextData) throws BuildMacroException {
		if (!(contextData instanceof IConfiguration)) {
			throw new BuildMacroException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core", //$NON-NLS-1$
					"No configuration to resolve " + value)); //$NON-NLS-1$
		}
		IConfiguration config = (IConfiguration) contextData;
		Matcher matcher = MACRO.matcher(value);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String resolved;
			// Only these four macros resolve here, and BuildArtifactFilePrefix is always empty.
			// CDT also resolves environment variables and its other build macros, and it derives
			// the prefix from the artifact type, such as lib for a library.
			switch (matcher.group(1)) {
			case "PWD": //$NON-NLS-1$
				resolved = config.getOwner().getLocation().append(config.getName()).toString();
				break;
			case "ProjName": //$NON-NLS-1$
				resolved = config.getOwner().getProject().getName();
				break;
			case "BuildArtifactFilePrefix": //$NON-NLS-1$
				resolved = ""; //$NON-NLS-1$
				break;
			case "BuildArtifactFileName": //$NON-NLS-1$
				String extension = config.getArtifactExtension();
				resolved = resolveValue(config.getArtifactName(), nonexistentMacrosValue, listDelimiter, contextType,
						contextData) + (extension.isEmpty() ? "" : "." + extension); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				resolved = nonexistentMacrosValue;
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(resolved));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A configuration element of the cdtBuildSystem storage module
	 */
	private static class Configuration implements IConfiguration {
		private final IProject fProject;
		private final Element fElement;

		Configuration(IProject project, Element element) {
			fProject = project;
			fElement = element;
		}

		@Override
		public String getName() {
			return fElement.getAttribute("name"); //$NON-NLS-1$
		}

		@Override
		public String getArtifactName() {
			return fElement.getAttribute("artifactName"); //$NON-NLS-1$
		}

		@Override
		public String getArtifactExtension() {
			return fElement.getAttribute("artifactExtension"); //$NON-NLS-1$
		}

		@Override
		public IResource getOwner() {
			return fProject;
		}

		@Override
		public ITool[] getToolsBySuperClassId(String id) {
			List<ITool> tools = new ArrayList<>();
			for (Element tool : children(fElement, "tool", id)) { //$NON-NLS-1$
				tools.add(optionId -> {
					List<Element> options = children(tool, "option", optionId); //$NON-NLS-1$
					return options.isEmpty() ? null : () -> includePaths(options.get(0));
				});
			}
			return tools.toArray(new ITool[0]);
		}

		private static String[] includePaths(Element option) throws BuildException {
			if (!"includePath".equals(option.getAttribute("valueType"))) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new BuildException("Not an include path option: " + option.getAttribute("superClass")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			NodeList values = option.getElementsByTagName("listOptionValue"); //$NON-NLS-1$
			String[] paths = new String[values.getLength()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = ((Element) values.item(i)).getAttribute("value"); //$NON-NLS-1$
			}
			return paths;
		}

		private static List<Element> children(Element parent, String tag, String superClass) {
			List<Element> found = new ArrayList<>();
			NodeList nodes = parent.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				// The stub matches only an exact superClass attribute. CDT's look-ups by
				// super-class id also follow each element's super-class chain.
				if (superClass.equals(((Element) nodes.item(i)).getAttribute("superClass"))) { //$NON-NLS-1$
					found.add((Element) nodes.item(i));
				}
			}
			return found;
		}
	}
}
