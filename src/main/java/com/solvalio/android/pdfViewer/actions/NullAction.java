package com.solvalio.android.pdfViewer.actions;

/**
 * Stands for an action that is missing, malformed or of a type this viewer does not support; it
 * does nothing.
 */
public class NullAction extends Action {
	/**
	 * Lets callers hold an Action instead of null when nothing should happen.
	 */
	public NullAction() {
		super("Null");
	}
}
