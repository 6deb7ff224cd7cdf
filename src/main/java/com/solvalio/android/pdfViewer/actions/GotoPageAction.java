package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Goes to a position on a page of this document. The zoom mode is 1 Fit, 2 FitH, 3 FitV, 4 XYZ;
 * x and y are the left edge and the distance from the page top, in page units.
 */
public class GotoPageAction extends Action {
	private final PDFPage page;
	/**
	 * 0 until setZoomMode is called, which is none of the four modes.
	 */
	private int zoomMode;
	private int x;
	/**
	 * Measured down from the page top, unlike PDF's bottom-up y.
	 */
	private int y;
	/**
	 * Only read for zoom mode 4 (XYZ).
	 */
	private double scale;

	public GotoPageAction(PDFPage page) {
		super("GoTo");
		this.page = page;
	}

	public PDFPage getPage() {
		return page;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	/**
	 * The XYZ zoom; zero or less keeps the current zoom.
	 */
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}
}
