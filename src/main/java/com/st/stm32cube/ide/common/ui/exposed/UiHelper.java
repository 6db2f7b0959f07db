package com.st.stm32cube.ide.common.ui.exposed;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.utils.assembly.Disassembler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

public class UiHelper {
	private static final String PLUGIN_ID = "com.st.stm32cube.ide.common.ui"; //$NON-NLS-1$
	private static final Pattern ADDR2LINE = Pattern.compile("(.+):([0-9]+).*"); //$NON-NLS-1$

	/**
	 * Open a workspace file in its default editor
	 * @param file the file
	 * @param line the line to show, 1-based
	 */
	public static void openEditor(IFile file, int line) {
		try {
			goToLine(IDE.openEditor(getPage(), file), line);
		} catch (PartInitException e) {
			MCULoggerPlugin.logException(PLUGIN_ID, e, "Failed to open " + file); //$NON-NLS-1$
		}
	}

	/**
	 * Open a file given by its file-system path in its default editor
	 * @param file the file
	 * @param line the line to show, 1-based
	 * @return whether it opened the file
	 */
	public static boolean openEditor(File file, int line) {
		if (!file.isFile()) {
			return false;
		}
		IFile workspaceFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
		if (workspaceFile != null && workspaceFile.exists()) {
			openEditor(workspaceFile, line);
			return true;
		}
		try {
			goToLine(IDE.openEditorOnFileStore(getPage(), EFS.getLocalFileSystem().getStore(file.toURI())), line);
			return true;
		} catch (PartInitException e) {
			MCULoggerPlugin.logException(PLUGIN_ID, e, "Failed to open " + file); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Open the source file and line of an address, found with arm-none-eabi-addr2line
	 * @return whether it opened a file
	 */
	public static boolean openEditorOnAddressInElf(IConfiguration config, String elfPath, long address) {
		try {
			List<String> lines = Disassembler.runTool("arm-none-eabi-addr2line", "-e", elfPath, Long.toHexString(address)); //$NON-NLS-1$ //$NON-NLS-2$
			Matcher matcher = ADDR2LINE.matcher(lines.isEmpty() ? "" : lines.get(0)); //$NON-NLS-1$
			return matcher.matches() && openEditor(new File(matcher.group(1)), Integer.parseInt(matcher.group(2)));
		} catch (IOException e) {
			return false;
		}
	}

	private static IWorkbenchPage getPage() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static void goToLine(IEditorPart editor, int line) {
		if (editor instanceof ITextEditor) {
			ITextEditor textEditor = (ITextEditor) editor;
			try {
				IRegion region = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput())
						.getLineInformation(line - 1);
				textEditor.selectAndReveal(region.getOffset(), region.getLength());
			} catch (BadLocationException e) {
				// keep the file open at its start
			}
		}
	}
}
