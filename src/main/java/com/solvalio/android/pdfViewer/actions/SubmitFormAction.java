package com.solvalio.android.pdfViewer.actions;

/**
 * Sends the form field values to a URL; the flags are those of the action's /Flags entry.
 */
public class SubmitFormAction extends Action {
	private final String submitURL;
	/**
	 * The raw /Flags bits; no bit is read here.
	 */
	private final int flags;

	public SubmitFormAction(String submitURL, int flags) {
		super("SubmitForm");
		this.submitURL = submitURL;
		this.flags = flags;
	}

	public String getSubmitURL() {
		return submitURL;
	}

	public int getFlags() {
		return flags;
	}
}
