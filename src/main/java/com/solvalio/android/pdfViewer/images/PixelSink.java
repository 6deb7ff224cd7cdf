/*
 * Interface for writing sample rows or row spans into an int pixel array.
 */
package com.solvalio.android.pdfViewer.images;

public interface PixelSink {
	public void fillRows(int row, int[][] samples, int[] pixels);
	
	public void fillRowSpan(int xstart, int xend, int nrow, int ncomp,
	        int bitspercomp, int[] pixels);
}
