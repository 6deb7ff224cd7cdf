/*
 * A launch action that holds only the name of the file to open.
 */
package com.solvalio.android.pdfViewer.actions;

/**
 * Opens a file.
 */
public class LaunchAction extends Action {
	private final String fileName;

	public LaunchAction(String fileName) {
		super("Launch");
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
