/*
 * Scales 16-bit samples to 8 bits in place, then passes the rows to the delegate painter.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.samples.RowPainter;

public class SixteenToEightPainter implements RowPainter {

	private RowPainter delegate;
	
	public SixteenToEightPainter(RowPainter delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void paintRows(int row, int[][] samples, Canvas canvas,
			Paint paint) {
		for (int i = 0; i < samples.length; ++i) {
			for (int j = 0; j < samples[i].length; ++j) {
				// Integer division by 256 keeps the high byte: 65535 becomes 255 and 0x1234
				// becomes 0x12.
				samples[i][j] /= 256;
			}
		}

		delegate.paintRows(row, samples, canvas, paint);
	}

}
