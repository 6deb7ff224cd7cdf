package com.solvalio.android.pdfProcess;

import android.graphics.Canvas;

/**
 * A recorded page that can be drawn onto any canvas.
 */
public interface IPicture {
	/**
	 * The picture's units are points of the page as shown, y down, as PDFPage.getIPicture records
	 * it.
	 */
	void draw(Canvas canvas);
}
