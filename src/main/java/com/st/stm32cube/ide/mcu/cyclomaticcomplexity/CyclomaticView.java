/*
 * Shows per-function cyclomatic complexity for the ELF file of the project picked in the Project
 * Explorer or the C editor. Selection events and post-build resource changes resolve an ELF
 * through the getFile overloads. inputChanged then runs in the background: it parses every .cyclo
 * file under the ELF's folder and disassembles the ELF into a call graph. The call graph's symbol
 * set goes to the content provider for the hide-dead-code option, and the results reach the table
 * on the UI thread. fCurrentElf, fLastTimestamp and funcComplexities are shared by the UI thread
 * and background jobs, and a lock serializes the analysis.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.utils.files.FileUtils;
import com.st.stm32cube.ide.common.ui.exposed.UiHelper;
import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.common.utils.strings.NaturalOrderComparator;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CallGraph;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CallGraphNode;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser.FunctionComplexity;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model.CyclomaticComplexityParser.SymbolFileMapping;
import com.st.stm32cube.ide.mcu.utils.assembly.Disassembler;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Listens to workbench selections, which pick the ELF, and to workspace resource changes, which
 * re-analyze the ELF after a build. createPartControl registers both, and dispose removes them.
 */
public class CyclomaticView extends ViewPart implements ISelectionListener, IResourceChangeListener {

	public static final boolean PROFILE = false;
	/**
	 * Part id passed to the selection service so that selections made in C editors reach
	 * selectionChanged.
	 */
	private static final String C_EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor";//$NON-NLS-1$
	/**
	 * Binaries whose names end with this suffix are skipped when the project's binary container is
	 * searched for the ELF.
	 */
	private static final String OUT_EXTENSION = ".out";//$NON-NLS-1$
	public final static String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";//$NON-NLS-1$
	/**
	 * Last selection and part handed to selectionChanged; doRefresh reads them back to decide
	 * which ELF to analyze.
	 */
	private ISelection selection;
	private IWorkbenchPart part;

	/**
	 * Replaced as a whole by each inputChanged run; the preference listener and the UI update copy
	 * it into an array for the table input.
	 */
	private List<FunctionComplexity> funcComplexities = new ArrayList<>();

	private Label fPathLabel;
	private Button fToggleDeadCode;
	private TableViewer fComplexityList;

	/**
	 * ELF whose data is shown, or null when nothing is loaded; set by inputChanged and reset by
	 * clearView.
	 */
	protected IFile fCurrentElf;
	/**
	 * Lock held for a whole inputChanged run, so two background analyses never interleave their
	 * updates of the shared fields.
	 */
	private Object fInputChangedSyncObj = new Object();

	/**
	 * Local timestamp of fCurrentElf when it was last analyzed; with fCurrentElf it lets
	 * inputChanged skip an ELF that has not changed.
	 */
	private long fLastTimestamp = 0;

	/**
	 * When false, inputChanged returns at once, so selections and builds leave the shown data as
	 * it is.
	 */
	private boolean fHandleSelectionChanged = true;

	private CycloViewContentProvider cycloViewContentProvider;

	/**
	 * Call graph built from the disassembled ELF instructions; its symbol set feeds the content
	 * provider.
	 */
	private CallGraph fCallGraph;
	/**
	 * Lookup tables used on double-click to go from a call graph node's symbol to its complexity
	 * entry and from there to a source file.
	 */
	private Map<String, FunctionComplexity> fMapUsage = new HashMap<>();
	private Map<String, SymbolFileMapping> fSymbolMappings = new HashMap<>();

	private IPropertyChangeListener fPreferenceListener;

	/**
	 * Set at the end of createPartControl and cleared in dispose only if it still points to this
	 * view; selectionChanged refreshes through it.
	 */
	private static CyclomaticView statInstance;

	public static CyclomaticView getInstance() {
		return statInstance;
	}

	/**
	 * Sorts table rows by the text the label provider shows for one column, so every column,
	 * numbers included, is compared as a string.
	 */
	private class LabelProviderBasedViewComparator extends ViewerComparator {

		private int fColumn = 0;
		/**
		 * Ascending is the other value, 0, so the toggle 1 - fDirection flips between 1 and 0.
		 */
		static final private int DESCENDING = 1;
		private int fDirection = DESCENDING;

		private final ITableLabelProvider fLabelProvider;

		public LabelProviderBasedViewComparator(final ITableLabelProvider labelProvider) {
			fLabelProvider = labelProvider;
		}

		/**
		 * Maps the internal direction to the SWT constant the table uses to draw the sort arrow in
		 * the header.
		 */
		public int getDirection() {
			return fDirection == DESCENDING ? SWT.DOWN : SWT.UP;
		}

		/**
		 * A first click on a column sorts it descending and a second click on the same column
		 * sorts it ascending; a click on another column starts that one descending again.
		 */
		public void setColumn(int column) {
			if (column == fColumn) {
				// Same column as last sort; toggle the direction
				fDirection = 1 - fDirection;
			} else {
				// New column; do a descending sort
				fColumn = column;
				fDirection = DESCENDING;
			}
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			String label1 = fLabelProvider.getColumnText(e1, fColumn);
			String label2 = fLabelProvider.getColumnText(e2, fColumn);

			// Null labels count as larger than any text, so before the flip they go last. For
			// example, label1 null and label2 "5" give 1, and in descending order that becomes -1,
			// so the row with no label comes first.
			int rc = 0;
			if (label1 == null && label2 == null) {
				rc = 0;
			} else if ((label1 == null) && (label2 != null)) {
				rc = 1;
			} else if ((label1 != null) && (label2 == null)) {
				rc = -1;
			} else {
				// Compare the labels in natural order
				rc = NaturalOrderComparator.getInstance().compare(label1, label2);
			}

			// If descending order, flip the direction
			if (fDirection == DESCENDING) {
				rc = -rc;
			}

			return rc;
		}
	}

	/**
	 * Creates a column whose header click sets the comparator's column to index, updates the
	 * table's sort arrow and refreshes the viewer so the rows are re-sorted. index must equal the
	 * label provider's column number for that column.
	 */
	private TableColumn createTableColumn(final ColumnViewer viewer, final Table table, int style, final int index,
			final LabelProviderBasedViewComparator comparator) {
		final TableColumn column = new TableColumn(table, style, index);

		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				comparator.setColumn(index);
				int dir = comparator.getDirection();
				table.setSortDirection(dir);
				table.setSortColumn(column);
				viewer.refresh();
			}
		});

		return column;
	}

	/**
	 * Opens the source of the double-clicked row. If nothing can be opened for a recognized
	 * element, it tells the user with a dialog.
	 */
	private final IDoubleClickListener doubleClickToOpenFile = new IDoubleClickListener() {
		@Override
		public void doubleClick(DoubleClickEvent event) {
			ISelection sel = event.getSelection();
			String name = null;
			if ((sel != null)) {

				// TreeSelection is tested first because it is itself an IStructuredSelection; only
				// this branch handles call graph nodes.
				if ((sel instanceof TreeSelection)) {
					TreeSelection treeSel = (TreeSelection) sel;
					Object first = treeSel.getFirstElement();

					if ((first != null)) {
						if ((first instanceof FunctionComplexity)) {
							FunctionComplexity fcyclo = (FunctionComplexity) first;
							name = fcyclo.function;
							if (openFileFromFCyclo(fcyclo)) {
								return;
							}
						} else if (first instanceof CallGraphNode) {
							CallGraphNode cgn = (CallGraphNode) first;
							name = cgn.functionDemangled;
							// The node's mangled symbol is mapped to a cyclo function name and
							// then to its complexity entry. If either lookup fails or the file is
							// not found, the node's address is tried through the disassembly
							// instead.
							SymbolFileMapping mapping = fSymbolMappings.get(cgn.function);
							if (mapping != null) {
								FunctionComplexity fcyclo = fMapUsage.get(mapping.cycloFunctionName);
								if (fcyclo != null) {
									name = fcyclo.function;
									if (openFileFromFCyclo(fcyclo)) {
										return;
									}
								}
							}
							if (openFileOnAddress(cgn.address)) {
								return;
							}
						}
					}
				} else if ((sel instanceof IStructuredSelection)) {
					IStructuredSelection sSel = (IStructuredSelection) sel;
					Object first = sSel.getFirstElement();

					if ((first != null)) {
						if ((first instanceof FunctionComplexity)) {
							FunctionComplexity fcyclo = (FunctionComplexity) first;
							name = fcyclo.function;
							if (openFileFromFCyclo(fcyclo)) {
								return;
							}
						}
					}
				}

				// nothing opened ...
				if ((name != null)) {
					String title = Messages.CyclomaticComplexityView_UnableToFindSymbol;
					String body = NLS.bind(Messages.CyclomaticComlexityView_TheSymbolXXXWasNotFoundInYourWorkspace,
							name);
					final Shell activeShell = Display.getDefault().getActiveShell();
					MessageDialog.openInformation(activeShell, title, body);
				}
			}
			// Reached on every path that did not return after opening an editor, including a null
			// selection, in which case the logged name is null.
			MCULoggerPlugin.logWarningMessage(Activator.PLUGIN_ID,
					"Failed to open file for " + name); //$NON-NLS-1$
		}

		// Uses the default build configuration of the ELF's project and the ELF's file-system path
		// to open an editor at the address. Returns false if any of these is missing or the editor
		// call fails.
		private boolean openFileOnAddress(long address) {
			if ((fCurrentElf != null)) {
				IProject proj = fCurrentElf.getProject();
				if (proj != null) {
					IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(proj);
					if ((buildInfo != null)) {
						IPath elfPath = fCurrentElf.getLocation();
						if ((elfPath != null)) {
							IConfiguration active = buildInfo.getDefaultConfiguration();
							if (UiHelper.openEditorOnAddressInElf(active, elfPath.toOSString(), address)) {
								return true;
							}
						}
					}
				}
			}

			return false;
		}

		// Needs source and sourceLine, and uses origin, the path of the .cyclo file the entry came
		// from. It first searches candidate folders inside the project and then falls back to
		// folders next to the ELF. It returns true as soon as one editor opens.
		private boolean openFileFromFCyclo(FunctionComplexity fcyclo) {
			if ((fcyclo != null) && (fcyclo.source != null) && (fcyclo.sourceLine != null)) {
				if ((fCurrentElf != null)) {
					IProject proj = fCurrentElf.getProject();
					if (proj != null) {
						IPath projLoc = proj.getLocation();
						IPath cycloPath = Path.fromOSString(fcyclo.origin);
						if (projLoc != null && cycloPath != null) {
							IConfiguration config = ProjectHelper.getConfigFromProject(proj);
							// A relative origin, or one under the project location, is treated as
							// coming from this project.
							if (!cycloPath.isAbsolute() || projLoc.isPrefixOf(cycloPath)) {// local project
								List<String> paths = new ArrayList<>();
								// Example: project /ws/P and origin /ws/P/Debug/Src/main.cyclo
								// give Debug/Src/main.cyclo. Dropping the first segment (the build
								// folder) and the last one (the cyclo file) leaves Src, which
								// becomes the first candidate folder.
								IPath cycloFilePath = cycloPath.makeRelativeTo(projLoc);
								cycloFilePath = cycloFilePath.removeFirstSegments(1);
								cycloFilePath = cycloFilePath.removeLastSegments(1);
								paths.add(cycloFilePath.toString());
								try {
									// The C and assembler include paths of the configuration are
									// also searched; if reading them fails, the error is only
									// printed and the search goes on with the folder derived
									// above.
									paths.addAll(BuildSetupUtilities.getCIncludePaths(config));
									paths.addAll(BuildSetupUtilities.getASMIncludePaths(config));
								} catch (CoreException | BuildException e) {
									e.printStackTrace();
								}
								for (String pathitem : paths) {
									IPath filePath = new Path(pathitem);
									filePath = filePath.append(fcyclo.source);
									// Candidates that start with . or .. are relative to the build
									// folder, so the first segment of the ELF's project-relative
									// path (such as Debug) is put in front of them before the
									// project lookup.
									if (filePath.segment(0).contentEquals("..") || filePath.segment(0).contentEquals(".")) {//$NON-NLS-1$ //$NON-NLS-2$
										filePath = fCurrentElf.getProjectRelativePath().uptoSegment(1).append(filePath);
									}
									// Candidates are tried in list order and the first file that
									// exists in the project is opened at the function's line.
									IFile fileToOpen = proj.getFile(filePath);
									if (fileToOpen.exists()) {
										UiHelper.openEditor(fileToOpen, fcyclo.sourceLine.intValue());
										return true;
									}
								}
							}
							// Fall back to the elf parent directory, cyclo information may come from the elf project
							IPath elfLoc = fCurrentElf.getLocation().removeLastSegments(1);
							if (elfLoc != null && elfLoc.isPrefixOf(cycloPath)) {
								IPath cycloFilePath = cycloPath.makeRelativeTo(elfLoc);
								cycloFilePath = cycloFilePath.removeLastSegments(1);
								// With ELF /ws/P/Debug/app.elf and origin
								// /ws/P/Debug/Src/main.cyclo, the relative folder is Src, so
								// /ws/P/Debug/Src/<source> is tried first and /ws/P/Src/<source>
								// second.
								for (int i = 0; i < 2; ++i) {// one time outside release/debug directories , once
																// inside ( project /debug/tempdir/... )

									IPath filePath = elfLoc.removeLastSegments(i);
									filePath = filePath.append(cycloFilePath).append(fcyclo.source);
									if (UiHelper.openEditor(filePath.toFile(), fcyclo.sourceLine.intValue())) {
										return true;
									}
								}
								return false;// already tried elf parent directory, no more sense to check further
							}
						}
					}
				} else {
					// Without a current ELF there is no project to resolve paths against, so only
					// a warning is logged.
					MCULoggerPlugin.logWarningMessage(Activator.PLUGIN_ID,
							"Failed to open file because we currently don't know which elf is used"); //$NON-NLS-1$
				}
			}

			return false;
		}
	};

	/**
	 * Builds the label, checkbox, search box, table and toolbar, then registers the listeners. The
	 * table and its providers must exist before selectionChanged and the listeners can trigger
	 * updates that touch them.
	 */
	@Override
	public void createPartControl(Composite parent) {
		Composite baseComposite = new Composite(parent, SWT.NONE);
		// Three grid columns; the label, the checkbox and the table each span all three.
		baseComposite.setLayout(new GridLayout(3, false));
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		fPathLabel = new Label(baseComposite, SWT.WRAP);
		fPathLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_LINK_FOREGROUND));
		fPathLabel.setFont(
				SWTResourceManager.getFont(Activator.getDefault().getBundle(), "Segoe UI", 10, SWT.BOLD));//$NON-NLS-1$
		fPathLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

		fToggleDeadCode = new Button(baseComposite, SWT.CHECK);
		fToggleDeadCode.setText(Messages.CyclomaticComplexityView_Hide_Dead_Code);
		// Starts checked, so the dead-code setting is on from the start; the same value is passed
		// to the content provider before the table gets its input.
		fToggleDeadCode.setSelection(true);
		fToggleDeadCode.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		fToggleDeadCode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The provider's flag is updated first, then the table is refreshed on the UI
				// thread so it asks the provider again.
				cycloViewContentProvider.setShowOnlySymbolSet(fToggleDeadCode.getSelection());
				ThreadHelper.runInUiThreadAsync(() -> {
					fComplexityList.refresh();
				});

			}
		});

		Text simpleFilter = new Text(baseComposite, SWT.SEARCH);
		simpleFilter.setMessage(Messages.CyclomaticComplexityView_Search_Function_Name);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(simpleFilter);
		// Create a filter that shows only the functions whose name contains the search text
		ViewerFilter functionNameFilter = new ViewerFilter() {
			@Override
			public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
				final String filter = simpleFilter.getText();
				if (filter == null || filter.isEmpty()) {
					return true;
				} else if (element instanceof FunctionComplexity) {
					return ((FunctionComplexity) element).function.contains(filter);
				} else {
					return false;
				}
			}
		};

		// Add a listener to update the view
		simpleFilter.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				fComplexityList.refresh();
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		MCUPreferencesPlugin prefPlugin = MCUPreferencesPlugin.getDefault();
		IPreferenceStore store = prefPlugin.getPreferenceStore();
		// Any change in the MCU preference store resets the table input from the current list on
		// the UI thread; the disposed check covers a job that runs after the view has closed.
		fPreferenceListener = event -> {
			ThreadHelper.runInUiThreadAsync(() -> {
				if (!fComplexityList.getTable().isDisposed()) {
					fComplexityList.setInput(funcComplexities.toArray(new FunctionComplexity[] {}));
				}
			});
		};
		store.addPropertyChangeListener(fPreferenceListener);

		// A virtual table creates row items only as they are needed.
		fComplexityList = new TableViewer(baseComposite,
				SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);
		fComplexityList.setFilters(new ViewerFilter[] { functionNameFilter });

		CycloViewLabelProvider cycloViewLabelProvider = new CycloViewLabelProvider();
		cycloViewContentProvider = new CycloViewContentProvider();
		LabelProviderBasedViewComparator viewComparator = new LabelProviderBasedViewComparator(cycloViewLabelProvider);

		Table table = fComplexityList.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		TableColumn tblclmnFunction = createTableColumn(fComplexityList, table, SWT.NONE,
				CycloViewLabelProvider.COLUMN_FUNCTION, viewComparator);
		tblclmnFunction.setText(Messages.CyclomaticComplexityView_COLUMN_FUNCTION);
		tblclmnFunction.setWidth(250);

		TableColumn tblclmnLocation = createTableColumn(fComplexityList, table, SWT.NONE,
				CycloViewLabelProvider.COLUMN_LOCATION, viewComparator);
		tblclmnLocation.setText(Messages.CyclomaticComplexityView_COLUMN_LOCATION);
		tblclmnLocation.setWidth(250);

		TableColumn tblclmnComplexity = createTableColumn(fComplexityList, table, SWT.NONE,
				CycloViewLabelProvider.COLUMN_COMPLEXITY, viewComparator);
		tblclmnComplexity.setText(Messages.CyclomaticComplexityView_COLUMN_COMPLEXITY);
		tblclmnComplexity.setWidth(250);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The initial sort is by the complexity column, descending, unless that column's index
		// equals the comparator's starting column 0, in which case this call flips it to
		// ascending.
		viewComparator.setColumn(CycloViewLabelProvider.COLUMN_COMPLEXITY);

		cycloViewContentProvider.setShowOnlySymbolSet(fToggleDeadCode.getSelection());

		fComplexityList.setContentProvider(cycloViewContentProvider);
		fComplexityList.setLabelProvider(cycloViewLabelProvider);
		fComplexityList.setComparator(viewComparator);
		fComplexityList.addDoubleClickListener(doubleClickToOpenFile);
		// funcComplexities is still empty here, so the table starts empty until an ELF is
		// analyzed.
		fComplexityList.setInput(funcComplexities.toArray());

		IgnoreSelectionChangedAction actionIgnore = new IgnoreSelectionChangedAction(
				Messages.CyclomaticComplexityView_IGNORE_SELECTION_CHANGED);
		actionIgnore.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getOssImage("pin.gif")));//$NON-NLS-1$

		RefreshViewAction actionRefreshView = new RefreshViewAction("Refresh");//$NON-NLS-1$
		actionRefreshView.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager
				.getImage(Activator.getDefault().getBundle(), "refresh.gif")));//$NON-NLS-1$
		// The refresh button is enabled only when the manual-refresh preference holds the string
		// "1"; this is read once, when the view is created.
		IPreferenceStore iPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"com.st.stm32cube.common.preferences");//$NON-NLS-1$
		String selectedValue = iPreferenceStore.getString("com.st.stm32cube.common.preferences.refresh_manual");//$NON-NLS-1$
		actionRefreshView.setEnabled(selectedValue.equals(Integer.toString(1)));
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = bars.getToolBarManager();
		toolBarManager.add(actionIgnore);
		toolBarManager.add(actionRefreshView);
		// Records the workbench's current selection and part, so a later manual refresh has
		// something to work on.
		selectionChanged(null, getSite().getWorkbenchWindow().getSelectionService().getSelection());

		statInstance = this;
		// Only post-selections from the Project Explorer and C editors are followed, and resource
		// events are taken only after builds.
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(PROJECT_EXPLORER_ID, this);
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(C_EDITOR_ID, this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);

	}

	@Override
	public void dispose() {
		// Removes each listener that createPartControl registered, so none reaches this view after
		// it is closed.
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(PROJECT_EXPLORER_ID, this);
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(C_EDITOR_ID, this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		MCUPreferencesPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(fPreferenceListener);
		// Another view instance may have replaced the static reference; it is cleared only when it
		// still names this one.
		if (statInstance == this) {
			statInstance = null;
		}
		super.dispose();
	}

	@Override
	public void setFocus() {
	}

	/**
	 * After a build, the current ELF is re-analyzed in the background only if its path appears in
	 * the delta; inputChanged's timestamp check then skips it if the file did not change. With no
	 * current ELF, every post-build event clears the view.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (fCurrentElf != null) {
			IResourceDelta delta = event.getDelta();
			if ((delta != null)) {
				final IFile elfFile = fCurrentElf;
				IPath path = elfFile.getFullPath();
				if ((path != null)) {
					IResourceDelta elfDelta = delta.findMember(path);
					if ((elfDelta != null)) {
						ThreadHelper.runInBackground(() -> {
							CyclomaticView.this.inputChanged(elfFile);
						});
					}
				}
			}
		} else {
			ThreadHelper.runInBackground(() -> {
				CyclomaticView.this.clearView();
			});
		}
	}

	/**
	 * Always stores the new selection and part. It refreshes at once unless the manual-refresh
	 * preference is "1", which leaves refreshing to the toolbar action.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {

		// The preference store is created on each call, so a change of the refresh mode applies to
		// the next selection.
		IPreferenceStore iPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"com.st.stm32cube.common.preferences");//$NON-NLS-1$
		String selectedValue = iPreferenceStore.getString("com.st.stm32cube.common.preferences.refresh_manual");//$NON-NLS-1$
		setSelection(selection);
		setPart(part);
		if (!selectedValue.equals(Integer.toString(1))) {
			CyclomaticView.doRefresh(getInstance());
		}
	}

	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection sharedSelection) {
		this.selection = sharedSelection;
	}

	public IWorkbenchPart getPart() {
		return part;
	}

	public void setPart(IWorkbenchPart sharedPart) {
		this.part = sharedPart;
	}

	/**
	 * Tries three sources in order and returns the first existing workspace file: the resolved
	 * build-artifact path of the default configuration, the first binary in the project's binary
	 * container, then the archive container. Returns null for a null project, a project without
	 * managed build info, or no match.
	 */
	protected IFile getFile(final IProject project) {
		if (project == null) {
			return null;
		}

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if ((buildInfo == null)) {
			return null;
		}

		IConfiguration active = buildInfo.getDefaultConfiguration();
		try {
			String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue(
					"${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}", "", " ", //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
					IBuildMacroProvider.CONTEXT_CONFIGURATION,
					active);
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IPath location = Path.fromOSString(realFileName);
			// Returns null for a location outside the workspace, which sends the search on to the
			// C model containers.
			IFile file = workspace.getRoot().getFileForLocation(location);
			if ((file != null) && (file.exists())) {
				return file;
			}
		} catch (BuildMacroException e) {
			// continue
		}

		ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
		if ((cProject != null)) {
			try {
				IFile file = getFile(cProject.getBinaryContainer());
				if ((file != null) && (file.exists())) {
					return file;
				}
			} catch (CModelException e) {
				// continue
			}

			try {
				IFile file = getFile(cProject.getArchiveContainer());
				if ((file != null) && (file.exists())) {
					return file;
				}
			} catch (CModelException e) {
				// continue
			}
		}

		return null;
	}

	/**
	 * Returns the element's resource only when it is a file; folders and other resources give
	 * null.
	 */
	protected IFile getFile(final ICElement element) {
		IResource res = element.getResource();
		if (res instanceof IFile) {
			return (IFile) res;
		}

		return null;
	}

	/**
	 * Returns the first binary, in the container's order, whose name does not end with .out.
	 * Returns null when there is none or the C model fails.
	 */
	protected IFile getFile(final IBinaryContainer container) {
		try {
			IBinary[] binaries = container.getBinaries();
			if (binaries != null && binaries.length > 0) {
				for (IBinary iBinary : binaries) {
					if (!iBinary.getElementName().endsWith(OUT_EXTENSION)) {
						return getFile(iBinary);
					}
				}
			}
		} catch (CModelException e) {
			// continue
		}

		return null;
	}

	/**
	 * Runs on a background thread. Repeated calls for an unchanged ELF, calls while selection
	 * handling is off, and null or missing files return without touching the view.
	 */
	protected void inputChanged(IFile file) {
		synchronized (fInputChangedSyncObj) {
			if (!fHandleSelectionChanged) {
				return;
			}
			long t1 = System.currentTimeMillis();

			if ((file == null) || !(file.exists())) {
				return;
			}

			if (fCurrentElf != null && file.equals(fCurrentElf) && (file.getLocalTimeStamp() == fLastTimestamp)) {
				return;
			}

			// Recorded before the slow analysis, so a later call for the same unchanged file
			// returns early once this run is done.
			fCurrentElf = file;
			fLastTimestamp = file.getLocalTimeStamp();

			// First ... quickly update
			ThreadHelper.runInUiThreadSync(() -> {
				if (!fComplexityList.getTable().isDisposed()) {
					fComplexityList.setInput(new FunctionComplexity[0]);
				}
			});

			IProject project = file.getProject();
			// Only MCU projects are analyzed; for others the label explains why and the table
			// stays empty. A null project takes the analysis branch.
			if (project != null && !ProjectHelper.isMCUProject(project.getName())) {
				setLabelText(file, " - " + Messages.CyclomaticComplexityView_onlyForArm); //$NON-NLS-1$
				return;
			} else {
				setLabelText(file,
						" - " + Messages.CyclomaticComplexityView_progressAnalyzingSources); //$NON-NLS-1$

				// The .cyclo files are searched recursively under the folder that holds the ELF,
				// and each one found is parsed into the same parser.
				IPath buildDir = file.getLocation().removeLastSegments(1);
				File directory = buildDir.toFile();

				CyclomaticComplexityParser p = new CyclomaticComplexityParser();
				FileUtils.findFilesRecursively(directory, Pattern.compile(".*\\.cyclo")).stream()//$NON-NLS-1$
						.forEach(path -> {
							p.parseFile(buildDir, path);
						});

				funcComplexities = p.getParsedComplexities();

				setLabelText(file,
						" - " + Messages.CyclomaticComplexityView_progressPresenting); //$NON-NLS-1$
				// A failure while disassembling or building the call graph is traced and clears
				// the view. The parsed list is still handed to the table below.
				try {
					long subt1 = System.currentTimeMillis();
					IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
					IConfiguration config = buildInfo.getDefaultConfiguration();
					Disassembler d = new Disassembler(config, fCurrentElf.getLocation().toOSString());

					long subt2 = System.currentTimeMillis();
					fCallGraph = CallGraph.fromInstructions(d.getInstrRecords());
					long subt3 = System.currentTimeMillis();

					// The call graph's symbol set is what the content provider checks when hiding
					// dead code.
					cycloViewContentProvider.setSymbolSet(fCallGraph.getSymbolSet());

					TRACE("Cyclomatic Complexity inputChanged inspected in " + (subt2 - subt1) + "ms");
					TRACE("Cyclomatic Complexity inputChanged created call graph in " + (subt3 - subt2) + "ms");
				} catch (Exception e) {
					TRACE("Cyclomatic Complexity failed to analyze input", e);

					ThreadHelper.runInUiThreadAsync(() -> {
						clearView();
					});
				}
				ThreadHelper.runInUiThreadAsync(() -> {
					if (!fComplexityList.getTable().isDisposed()) {
						long ui1 = System.currentTimeMillis();
						fComplexityList.setInput(funcComplexities.toArray(new FunctionComplexity[] {}));
						long ui2 = System.currentTimeMillis();
						TRACE("Cyclomatic Complexity inputChanged simple list ui update in " + (ui2 - ui1) + "ms");

					}
				});

				// When functions were found, the suffix is empty, so the label shows only the file
				// name, folder and timestamp.
				StringBuilder sb = new StringBuilder();

				if (funcComplexities == null || funcComplexities.isEmpty()) {
					sb.append(" - " //$NON-NLS-1$
							+ Messages.CyclomaticComlexityView_No_Cyclomatic_Complexity_information_found);

				}

				setLabelText(file, sb.toString());
			}
			long t2 = System.currentTimeMillis();
			TRACE("Cyclomatic Complexity inputChanged completed in " + (t2 - t1) + "ms");
		}

	}

	/**
	 * Runs synchronously on the UI thread. It also resets fCurrentElf, so the next inputChanged
	 * for the same file analyzes it again instead of returning early.
	 */
	protected void clearView() {
		ThreadHelper.runInUiThreadSync(() -> {
			if (!fComplexityList.getTable().isDisposed()) {
				fComplexityList.setInput(new FunctionComplexity[0]);
			}
			if (!fPathLabel.isDisposed()) {
				fPathLabel.setText(""); //$NON-NLS-1$
			}
			fCurrentElf = null;
		});
	}

	/**
	 * Builds the label as name, folder relative to the project's parent, the file's local
	 * timestamp, and the given suffix. Example: ELF /ws/P/Debug/app.elf in project /ws/P gives
	 * "app.elf - /P/Debug - <date><text>". A null file or text sets nothing.
	 */
	private void setLabelText(final IFile file, final String text) {
		if (file == null || text == null) {
			return;
		}

		ThreadHelper.runInUiThreadAsync(() -> {
			IProject project = file.getProject();
			String binDir = ""; //$NON-NLS-1$
			if ((project != null)) {
				IPath projLoc = project.getLocation();
				if ((projLoc != null)) {
					IPath projParentLoc = projLoc.removeLastSegments(1);
					IPath fileLoc = file.getLocation();
					if ((fileLoc != null)) {
						binDir = '/' + fileLoc.removeLastSegments(1).makeRelativeTo(projParentLoc).toString();
					}
				}
			}
			String label = file.getName() + " - " + binDir + " - " //$NON-NLS-1$ //$NON-NLS-2$
					+ DateFormat.getDateTimeInstance().format(new Date(file.getLocalTimeStamp())) + text;
			if (!fPathLabel.isDisposed()) {
				fPathLabel.setText(label);
			}
		});
	}

	public boolean getHandleSelectionChangedEvents() {
		return fHandleSelectionChanged;
	}

	public void setHandleSelectionChangedEvents(boolean handle) {
		fHandleSelectionChanged = handle;
	}

	/**
	 * Traces the debug messages if trace compiled
	 *
	 * @param msg
	 *            Trace message
	 * @param object
	 *            Optional single object
	 */
	private void TRACE(final String msg, final Throwable... object) {
		// Only the first throwable passed is traced; any others are ignored.
		if (object.length == 0) {
			Activator.debugTrace("com.st.stm32cube.ide.mcu.cyclomaticcomplexity", msg); //$NON-NLS-1$
		} else {
			Activator.debugTrace("com.st.stm32cube.ide.mcu.cyclomaticcomplexity", object[0], msg); //$NON-NLS-1$
		}
	}

	/**
	 * Picks the ELF from the stored part or selection and starts inputChanged, or clearView, in
	 * the background. A null view does nothing.
	 */
	public static void doRefresh(CyclomaticView view) {
		if (view == null) {
			return;
		}
		if (view.getPart() instanceof ITranslationUnitHolder) {
			ITranslationUnit translationUnit = ((ITranslationUnitHolder) view.getPart()).getTranslationUnit();
			if (translationUnit != null) {
				IFile editorFile = translationUnit.getFile();
				if (editorFile != null) {
					IProject project = editorFile.getProject();
					// If the edited file's project already owns the shown ELF, nothing is done;
					// builds of that project reach the view through resourceChanged instead.
					if (view.fCurrentElf != null && view.fCurrentElf.getProject().equals(project)) {
						return;// already have bin/elf
					} else {
						// getFile may return null, and inputChanged then returns without clearing
						// the view.
						IFile file = view.getFile(project);
						ThreadHelper.runInBackground(() -> {
							view.inputChanged(file);
						});
						return;
					}
				}

			}
		} else if (view.getSelection() instanceof ITreeSelection) {
			ITreeSelection tSel = (ITreeSelection) view.getSelection();
			Object element = tSel.getFirstElement();

			IFile file = null;
			// IBinary and ICProject are C model elements too, so they are tested before the
			// general ICElement branch, which resolves through the element's C project.
			if ((element instanceof IProject)) {
				file = view.getFile((IProject) element);
			} else if ((element instanceof IBinary)) {
				file = view.getFile((IBinary) element);
			} else if ((element instanceof IBinaryContainer)) {
				file = view.getFile((IBinaryContainer) element);
			} else if ((element instanceof IFolder)) {
				file = view.getFile(((IFolder) element).getProject());
			} else if ((element instanceof ICProject)) {
				file = view.getFile(((ICProject) element).getProject());
			} else if ((element instanceof ICElement)) {
				ICProject cProject = ((ICElement) element).getCProject();
				if ((cProject != null)) {
					file = view.getFile(cProject.getProject());
				}
			} else if ((element instanceof IArchive)) {
				file = view.getFile((IArchive) element);
			} else if ((element instanceof IArchiveContainer)) {
				file = view.getFile((IArchiveContainer) element);
			} else if ((element instanceof IFile)) {
				// Files with an elf extension, in any letter case, are used as they are; any other
				// file resolves to its project's ELF.
				String fileExt = ((IFile) element).getFileExtension();
				if (fileExt != null && fileExt.equalsIgnoreCase("elf")) { //$NON-NLS-1$
					file = (IFile) element;
				} else {
					file = view.getFile(((IFile) element).getProject());
				}
			}

			// If no ELF could be found for the selection, the view is cleared instead.
			if (file != null) {
				IFile fileToRun = file;
				ThreadHelper.runInBackground(() -> {
					view.inputChanged(fileToRun);
				});
			} else {
				ThreadHelper.runInBackground(() -> {
					view.clearView();
				});
			}
		}
	}
}
