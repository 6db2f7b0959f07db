/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * The C model over the workspace: projects, the ELF binaries they hold, and translation units.
 */
public class CoreModel {
	private static final CoreModel fDefault = new CoreModel();
	private static final byte[] ELF_MAGIC = { 0x7f, 'E', 'L', 'F' };

	public static CoreModel getDefault() {
		return fDefault;
	}

	public ICModel getCModel() {
		return name -> {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			return project.exists() ? new CProject(project) : null;
		};
	}

	/**
	 * @return the translation unit of a C source or header file
	 */
	public ICElement create(IFile file) {
		// This stub wraps any file in a translation unit. CDT returns null for a file it cannot
		// recognize as a C element.
		return new TranslationUnit(file);
	}

	private static boolean isElf(IFile file) {
		IPath location = file.getLocation();
		if (location == null) {
			return false;
		}
		try (InputStream in = Files.newInputStream(location.toFile().toPath())) {
			return Arrays.equals(in.readNBytes(ELF_MAGIC.length), ELF_MAGIC);
		} catch (IOException e) {
			return false;
		}
	}

	private static class CElement implements ICElement {
		protected final IResource fResource;

		CElement(IResource resource) {
			fResource = resource;
		}

		@Override
		public IResource getResource() {
			return fResource;
		}

		@Override
		public ICProject getCProject() {
			return new CProject(fResource.getProject());
		}

		@Override
		public String getElementName() {
			return fResource.getName();
		}
	}

	private static class CProject extends CElement implements ICProject {
		CProject(IProject project) {
			super(project);
		}

		@Override
		public IProject getProject() {
			return (IProject) fResource;
		}

		@Override
		public IBinaryContainer getBinaryContainer() {
			return new BinaryContainer(fResource);
		}

		@Override
		public IArchiveContainer getArchiveContainer() {
			return new ArchiveContainer(fResource);
		}
	}

	private static class BinaryContainer extends CElement implements IBinaryContainer {
		BinaryContainer(IResource project) {
			super(project);
		}

		@Override
		public IBinary[] getBinaries() throws CModelException {
			List<IBinary> binaries = new ArrayList<>();
			try {
				fResource.accept(resource -> {
					// In this stub, any project file that starts with the ELF magic counts as a
					// binary. CDT instead picks binaries through the binary parsers set for the
					// project.
					if (resource instanceof IFile && isElf((IFile) resource)) {
						binaries.add(new Binary(resource));
					}
					return true;
				});
			} catch (CoreException e) {
				throw new CModelException(e.getStatus());
			}
			return binaries.toArray(new IBinary[0]);
		}
	}

	private static class ArchiveContainer extends CElement implements IArchiveContainer {
		ArchiveContainer(IResource project) {
			super(project);
		}
	}

	private static class Binary extends CElement implements IBinary {
		Binary(IResource file) {
			super(file);
		}
	}

	private static class TranslationUnit extends CElement implements ITranslationUnit {
		TranslationUnit(IFile file) {
			super(file);
		}

		@Override
		public IFile getFile() {
			return (IFile) fResource;
		}
	}
}
