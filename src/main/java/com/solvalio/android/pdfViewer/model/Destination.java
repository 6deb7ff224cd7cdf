package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.render.PageGeometry;

/**
 * A place in the document that a link goes to: a page, how it is fitted (0 XYZ, 1 Fit, 2 FitH,
 * 3 FitV), the left edge in page units, the distance of the top edge from the top of the page
 * as shown, and the XYZ zoom (0 keeps the current one).
 */
public class Destination {
	private final PDFPage page;
	private final int fitType;
	private final double left;
	private final PageGeometry geometry;
	private final double scale;

	/**
	 * @param top
	 *            the top edge in page space
	 */
	public Destination(PDFPage page, int fitType, double left, double top, double scale) {
		this.page = page;
		this.fitType = fitType;
		this.left = left;
		// Both the entries PageGeometry may read the y from hold the top.
		this.geometry = new PageGeometry(page, new double[] { left, top, top });
		this.scale = scale;
	}

	public PDFPage getPage() {
		return page;
	}

	public int getFitType() {
		return fitType;
	}

	public int getX() {
		// The cast truncates toward zero, so a left of 12.9 gives 12.
		return (int) left;
	}

	public int getY() {
		// Unlike getX, the y comes from PageGeometry rather than being returned as given.
		return geometry.getRotatedY();
	}

	public double getScale() {
		return scale;
	}
}
