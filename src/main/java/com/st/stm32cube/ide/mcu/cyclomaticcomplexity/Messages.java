/*
 * Holds the translatable UI strings for the complexity view and its preference page. The static
 * block has NLS fill each public static String field from the properties bundle named by
 * BUNDLE_NAME, matching each field name to a key.
 */
package com.st.stm32cube.ide.mcu.cyclomaticcomplexity;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Resolves to a messages properties file in this package.
	 */
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mcu.cyclomaticcomplexity.messages"; //$NON-NLS-1$
	public static String CyclomaticComplexityView_progressAnalyzingSources;
	public static String CyclomaticComplexityView_progressPresenting;
	public static String CyclomaticComplexityView_IGNORE_SELECTION_CHANGED;
	public static String CyclomaticComplexityView_REFRESH;
	public static String CyclomaticComplexityView_Hide_Dead_Code;
	public static String CyclomaticComplexityView_progressConstructingCallGraph;
	public static String CyclomaticComplexityView_onlyForArm;
	public static String CyclomaticComplexityView_Search_Function_Name;
	public static String CyclomaticComplexityView_UnableToFindSymbol;
	/**
	 * Field names must match the bundle keys exactly, spelling included, so renaming a field means
	 * renaming its key as well.
	 */
	public static String CyclomaticComlexityView_TheSymbolXXXWasNotFoundInYourWorkspace;
	public static String CyclomaticComlexityView_No_Cyclomatic_Complexity_information_found;
	public static String CyclomaticComplexityView_COLUMN_FUNCTION;
	public static String CyclomaticComplexityView_COLUMN_LOCATION;
	public static String CyclomaticComplexityView_COLUMN_COMPLEXITY;
	public static String CyclomaticComplexityViewName;
	public static String CyclomaticComplexityView_ComplexityCeiling;
	public static String CyclomaticComplexityPreferencePage_RefreshMode;
	public static String CyclomaticComplexityPreferencePage_RefreshAutomatic;
	public static String CyclomaticComplexityPreferencePage_RefreshManual;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, because the class only carries static fields that NLS populates.
	 */
	private Messages() {
	}
}
