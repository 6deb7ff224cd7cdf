package com.solvalio.android.pdfViewer.actions;

/**
 * Goes to a page of another PDF file; the page number is 1-based.
 */
public class GotoPageRemoteAction extends Action {
	private final String fileName;
	/**
	 * 1-based: the first page is 1, not 0.
	 */
	private final int pageNumber;

	public GotoPageRemoteAction(String fileName, int pageNumber) {
		super("GoToR");
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
