/*
 * Singleton that maps RGB components straight to opaque ARGB ints, either from 0..1 floats or from
 * 0..255 values placed at bits 16, 8 and 0.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class RgbColorSpace implements ColorSpace {
	private static final RgbColorSpace INSTANCE = new RgbColorSpace();

	private RgbColorSpace() {
	}

	/**
	 * Get the only RgbColorSpace instance
	 */
	public static RgbColorSpace getInstance() {
		return INSTANCE;
	}

	@Override
	public int getNumComponents() {
		return 3;
	}

	@Override
	public int toRgb(float[] components) {
		// Each float is scaled by 255 and truncated, so 0.5 gives 127.
		return Color.argb(255, (int) (components[0] * 255),
				(int) (components[1] * 255), (int) (components[2] * 255));
	}

	@Override
	public int toRgb(int[] componentBytes) {
		// Inputs are not masked, so each value must stay within 0..255 or it spills into the next
		// channel; {255,128,0} gives 0xFFFF8000.
		return 0xff << 24 | componentBytes[0] << 16 | componentBytes[1] << 8
				| componentBytes[2];
	}

	@Override
	public void toRgbArray(int[] data, int offset, int len, int[] output) {
		for (int i = 0; i < len; i++) {
			// Same packing for interleaved triples; offset advances by three per pixel.
			output[i] = 0xff << 24 | data[offset] << 16 | data[offset + 1] << 8
					| data[offset + 2];
			offset += 3;
		}
	}

	@Override
	public void toRgbArray(int[][] pixels, int[] rgbPixels) {
		int len = rgbPixels.length;
		for (int i = 0; i < len; i++) {
			rgbPixels[i] = 0xff << 24 | pixels[0][i] << 16 | pixels[1][i] << 8
					| pixels[2][i];
		}

	}
}
