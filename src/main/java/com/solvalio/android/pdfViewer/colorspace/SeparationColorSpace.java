/*
 * Converts a one-component tint into a color through the tint transform function and the alternate
 * space. The colorant name chooses a mode at construction: All inverts the tint to gray, None
 * yields transparent, and any other name uses the function. Float input is converted on each call,
 * while int input indexes a 256-entry table built on first use and kept for the object's life.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.function.PdfFunction;

public class SeparationColorSpace implements ColorSpace {

	private PdfFunction tintTransform;
	private ColorSpace alternate;
	private static final String ALL_NAME = "All";
	private static final String NONE_NAME = "None";
	private static final int MODE_ALL = 1;
	private static final int MODE_NONE = 2;
	private static final int MODE_DEFAULT = 0;
	/**
	 * Fully transparent black, returned for the None colorant.
	 */
	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);

	private int mode = MODE_DEFAULT;

	private int[] lookupCache;

	public SeparationColorSpace(String colorant, ColorSpace nonTintBase, PdfFunction function) {
		alternate = nonTintBase;
		tintTransform = function;
		
		if (PdfNumbers.keyEquals(colorant, ALL_NAME)) {
			mode = MODE_ALL; 
		} else if (PdfNumbers.keyEquals(colorant, NONE_NAME)) {
			mode = MODE_NONE;
		}
	}
	
	private int[] buildLookupTable() {
		if (lookupCache == null) {
			lookupCache = new int[256];
			float[] inputs = new float[1];
			for (int i = 0; i < lookupCache.length; i++) {
				// Entry i holds the color for tint i/255, so sample 128 reads a tint of about
				// 0.502. An entry whose evaluation throws stays 0.
				float value = (i/255f); // normalized [0,1]
				try {
					inputs[0] = value;
					float c[] = tintTransform.evaluate(inputs);
					lookupCache[i] = alternate.toRgb(c);
				} catch (PDFException e) {
				}
			}
		}
		return lookupCache;
	}

	@Override
	public int getNumComponents() {
		return 1;
	}

	@Override
	public int toRgb(final float[] comps) {
		int rgb = Color.BLACK;
		if (mode == MODE_ALL) {
			// With All, tint 0 gives white and tint 1 gives black.
			int red = (int)(255 * (1.0f - comps[0]));
			int green = (int)(255 * (1.0f - comps[0]));
			int blue = (int)(255 * (1.0f - comps[0]));
			rgb = Color.argb(255, red, green, blue);

		} else if (mode == MODE_NONE) {
			rgb = TRANSPARENT;
		} else {
			float c[] = null;
			try {
				// If evaluation throws, the opaque black set above is returned.
				c = tintTransform.evaluate(comps);
				rgb = alternate.toRgb(c);
			} catch (PDFException e) {
			}
		}
	
		return rgb;
	}

	@Override
	public int toRgb(int[] comps) {
		int[] lookup = buildLookupTable();
		// Int components must be 0..255 to fall within the table.
		return lookup[comps[0]];
	}

	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgbArray) {
		int[] lookup = buildLookupTable();
		for (int i = 0; i < length; i++) {
			rgbArray[i] = lookup[comps[i + offset]];
		}
	}

	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		int[] lookup = buildLookupTable();
		for (int i = 0, len = rgb.length; i < len; i++) {
			rgb[i] = lookup[comps[0][i]];
		}
	}

}
