package com.solvalio.android.pdfViewer.actions;

/**
 * Opens a web address (a URI action).
 */
public class URLAction extends Action {
	/**
	 * Kept as given; the action type name is URI, not URL.
	 */
	private final String url;

	public URLAction(String url) {
		super("URI");
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
