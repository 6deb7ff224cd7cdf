package com.solvalio.android.pdfViewer.actions;

/**
 * Resets the form fields to their default values.
 */
public class ResetForm extends Action {
	/**
	 * Keeps no field list, only its action type name.
	 */
	public ResetForm() {
		super("ResetForm");
	}
}
