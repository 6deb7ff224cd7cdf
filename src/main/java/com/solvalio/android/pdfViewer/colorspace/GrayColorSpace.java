/*
 * Maps a single gray level to an opaque color with equal red, green and blue through one shared
 * instance; the private constructor keeps it the only one.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class GrayColorSpace implements ColorSpace {
	
	private static final GrayColorSpace INSTANCE = new GrayColorSpace();
	
	private GrayColorSpace() {
		
	}
	
	public static GrayColorSpace getInstance() {
		
		return INSTANCE;
	}

	@Override
	public int getNumComponents() {
		return 1;
	}

	@Override
	public int toRgb(float[] comps) {
		// Float input is 0..1 and is truncated after scaling, so 0.5 gives 127 in each channel.
		return Color.argb(255, 
				(int)(comps[0] * 255), 
				(int)(comps[0] * 255), 
				(int)(comps[0] * 255));
	}

	@Override
	public int toRgb(int[] comps) {
		// Int input is expected in 0..255, because it is shifted into each channel without
		// masking.
		return 0xff000000 | (comps[0] << 16) | (comps[0] << 8) | comps[0];
	}

	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgbArray) {
		for (int i = 0; i < length; i++) {
			rgbArray[i] = 0xff000000 | (comps[offset + i] << 16) | (comps[offset + i] << 8) | comps[offset + i];
		}
		
	}

	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		for (int i = 0, len = rgb.length; i < len; i++) {
			rgb[i] = 0xff000000 | (comps[0][i] << 16) | (comps[0][i] << 8) | comps[0][i];
		}		
	}

	
}
