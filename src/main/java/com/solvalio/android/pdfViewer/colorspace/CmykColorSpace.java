/*
 * Converts DeviceCMYK values to opaque RGB by subtraction: each of red, green and blue is full
 * intensity minus the sum of its complementary ink and black, clamped. One shared instance is
 * exposed through getInstance. The float path works on 0..1 inputs, and the int paths work on
 * 0..255 samples packed directly into ARGB.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class CmykColorSpace implements ColorSpace {
	
	private final static CmykColorSpace INSTANCE = new CmykColorSpace();
	
	public static CmykColorSpace getInstance() {
		
		return INSTANCE;
	}

	@Override
	public int getNumComponents() {
		return 4;
	}

	@Override
	public int toRgb(float[] comps) {
		// Cyan 0.2 and black 0.5 sum to 0.7, which leaves 0.3 and a red of 76 after truncation.
		int red = (int)(255.0f * (1.0f - Math.max(0.0f, Math.min(1.0f, comps[0] + comps[3]))));
		int green = (int)(255.0f * (1.0f - Math.max(0.0f, Math.min(1.0f, comps[1] + comps[3]))));
		int blue = (int)(255.0f * (1.0f - Math.max(0.0f, Math.min(1.0f, comps[2] + comps[3]))));
				
		return Color.argb(255, red, green, blue);
	}

	@Override
	public int toRgb(int[] comps) {
		// Sums above 255 clamp, so cyan 100 with black 200 gives red 0.
		int red = 255 - Math.max(0, Math.min(255, comps[0] + comps[3]));
		int green = 255 - Math.max(0, Math.min(255, comps[1] + comps[3]));
		int blue = 255 - Math.max(0, Math.min(255, comps[2] + comps[3]));
				
		// Setting the top byte to 0xff makes the packed value fully opaque, matching
		// Color.argb(255, ...).
		return 0xff000000 | (red << 16) | (green << 8) | blue;
	}

	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgbArray) {
		int red;
		int green;
		int blue;
		for (int i = 0; i < length; i++) {
			red = 255 - Math.max(0, Math.min(255, comps[offset] + comps[offset + 3]));
			green = 255 - Math.max(0, Math.min(255, comps[offset + 1] + comps[offset + 3]));
			blue = 255 - Math.max(0, Math.min(255, comps[offset + 2] + comps[offset + 3]));
			
			rgbArray[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
			// Input is interleaved at four values per pixel, with K last.
			offset += 4;
		}
	}

	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		int red, green, blue;
		
		for (int i = 0, len = rgb.length; i < len; i++) {
			red = 255 - Math.max(0, Math.min(255, comps[0][i] + comps[3][i]));
			green = 255 - Math.max(0, Math.min(255, comps[1][i] + comps[3][i]));
			blue = 255 - Math.max(0, Math.min(255, comps[2][i] + comps[3][i]));
			
			rgb[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
		}
		
	}

	/**
	 * The name and range are the same for every component index.
	 */
	public String getName(int nIndex) {
		return "CMYKColorSpace";
	}

	public float getMaxValue(int nIndex) {
		return 1.0f;
	}

	public float getMinValue(int nIndex) {
		return 0.0f;
	}

}
