/* Stand-in for CDT (org.eclipse.cdt), which no registry here serves: only the members the plug-in calls. */
package org.eclipse.cdt.internal.ui.editor;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * The C editor (id org.eclipse.cdt.ui.editor.CEditor): a text editor that holds the translation unit of its file.
 */
public class CEditor extends TextEditor implements ITranslationUnitHolder {
	@Override
	public ITranslationUnit getTranslationUnit() {
		IFile file = getEditorInput() == null ? null : getEditorInput().getAdapter(IFile.class);
		return file == null ? null : (ITranslationUnit) CoreModel.getDefault().create(file);
	}
}
