/*
 * Contract for turning a color space's components into packed ARGB ints; XYZ_TO_SRGB is a 3x3
 * matrix stored column by column.
 */
package com.solvalio.android.pdfViewer.colorspace;

public interface ColorSpace {

	static final float[] XYZ_TO_SRGB = { 3.2410f, -.9692f, .0556f, -1.5374f,
			1.8760f, -.2040f, -.4986f, .0416f, 1.0570f };

	int getNumComponents();

	void toRgbArray(int[] pixels, int off, int len, int[] rgbPixels);

	void toRgbArray(int[][] pixels, int[] rgbPixels);

	int toRgb(float[] components);

	int toRgb(int[] componentBytes);
}
