/*
 * Callback that draws decoded rows, indexed by component then column, onto a canvas.
 */
package com.solvalio.android.pdfViewer.images.samples;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface RowPainter {
	public void paintRows(int row, int[][] samples, Canvas canvas, Paint paint); 
}
