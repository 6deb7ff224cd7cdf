/*
 * Maps each sample through a lookup table in place, then hands the rows to another painter.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.images.samples.RowPainter;

public class LookupRowPainter implements RowPainter {

	/**
	 * These tables spread n-bit samples evenly over 0..255 in steps of 255 / (2^n - 1): 85 for two
	 * bits, 17 for four. The inverted tables run backwards, so two-bit sample 1 gives 85 or 170.
	 */
	public static final int[] oneBitLevels = new int[] {0, 255};
	public static final int[] twoBitLevels = new int[] {0, 85, 170, 255};
	public static final int[] fourBitLevels = new int[] {0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255};
	public static final int[] oneBitInvertedLevels = new int[] {255, 0};
	public static final int[] twoBitInvertedLevels = new int[] {255, 170, 85, 0};
	public static final int[] fourBitInvertedLevels = new int[] {255, 238, 221, 204, 187, 170, 153, 136, 119, 102, 85, 68, 51, 34, 17, 0};

	private int[] lookup;
	private RowPainter delegate;
	
	public LookupRowPainter(int[] lookup, RowPainter delegate) {
		this.lookup = lookup;
		this.delegate = delegate;
	}

	@Override
	public void paintRows(int row, int[][] samples, Canvas canvas,
			Paint paint) {

		// Each sample must be below lookup.length or the access throws; the arrays passed in are
		// overwritten.
		for (int i = 0; i < samples.length; ++i) {
				for (int j = 0; j < samples[i].length; ++j) {
					samples[i][j] = lookup[samples[i][j]];
				}
		}

	    delegate.paintRows(row, samples, canvas, paint);
	}

}
