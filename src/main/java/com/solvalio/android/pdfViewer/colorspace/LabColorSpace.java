/*
 * Converts CIE L*a*b* components to ARGB. L is clamped to 0..100 and a and b to their configured
 * ranges, then converted to XYZ against a fixed D65 white, and XYZ is turned into gamma-encoded
 * sRGB. The byte-based methods first spread each 0..255 byte over its component's range through
 * toLab.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class LabColorSpace implements ColorSpace {

	/**
	 * Threshold is 6/29. Linear slope is 3*(6/29)^2, linear offset is 4/29.
	 */
	private static final float LINEAR_THRESHOLD = 6f / 29f;
	private static final float LINEAR_SLOPE = 0.12841855f;
	private static final float LAB_OFFSET = 4f / 29f;
	private float[] aRange = { -100, 100 };
	private float[] bRange = { -100, 100 };
	private float[] whitePoint = { 0, 0, 0 };
	private float[] D65_WHITE_POINT = { 0.9505f, 1, 1.089f };

	/**
	 * Only the first two or three values of each non-null array are copied over the defaults; a
	 * null argument keeps the default.
	 */
	public LabColorSpace(float[] blackPoint, float[] whitePoint, float[] aRange,
			float[] bRange) {
		if (whitePoint != null) {
			this.whitePoint[0] = whitePoint[0];
			this.whitePoint[1] = whitePoint[1];
			this.whitePoint[2] = whitePoint[2];
		}
		if (aRange != null) {
			this.aRange[0] = aRange[0];
			this.aRange[1] = aRange[1];
		}
		if (bRange != null) {
			this.bRange[0] = bRange[0];
			this.bRange[1] = bRange[1];
		}
	}

	/**
	 * Inverse of the Lab f function: a cube at or above 6/29 and a linear segment below it, so t =
	 * 1 returns 1.
	 */
	private float inverseLabF(float t) {
		return t >= LINEAR_THRESHOLD ? (float) Math.pow(t, 3) : LINEAR_SLOPE
				* (t - LAB_OFFSET);
	}

	/**
	 * Multiplies by the column-ordered matrix, clamps each channel to 0..1 and applies the sRGB
	 * transfer curve; the clamp keeps negative values out of Math.pow, which returns NaN for them
	 * with a fractional exponent.
	 */
	private float[] xyzToSrgb(float x, float y, float z) {
		float r = (XYZ_TO_SRGB[0] * x + XYZ_TO_SRGB[3] * y + XYZ_TO_SRGB[6] * z);
		float g = (XYZ_TO_SRGB[1] * x + XYZ_TO_SRGB[4] * y + XYZ_TO_SRGB[7] * z);
		float b = (XYZ_TO_SRGB[2] * x + XYZ_TO_SRGB[5] * y + XYZ_TO_SRGB[8] * z);
		r = Math.max(0, Math.min(1, r));
		g = Math.max(0, Math.min(1, g));
		b = Math.max(0, Math.min(1, b));
		r = r <= 0.0031308 ? (float) (12.92 * r) : (float) (1.055 * Math.pow(r,
				1 / 2.4) - .055);
		g = g <= 0.0031308 ? (float) (12.92 * g) : (float) (Math.pow(g,
				1 / 2.4) * 1.055 - .055);
		b = b <= 0.0031308 ? (float) (12.92 * b) : (float) (1.055 * Math.pow(b,
				1 / 2.4) - .055);
		return new float[] { r, g, b };
	}

	@Override
	public int getNumComponents() {
		return 3;
	}

	@Override
	public int toRgb(float[] components) {
		float L = Math.min(Math.max(0, components[0]), 100); // range is
																	// always
																	// [0,100]
		float a = Math.min(Math.max(aRange[0], components[1]), aRange[1]);
		float b = Math.min(Math.max(bRange[0], components[2]), bRange[1]);
		// Worked case: L = 100 and a = b = 0 make every argument 1, so XYZ equals the D65 white
		// and each sRGB channel lands at or very near 1.
		float x = D65_WHITE_POINT[0] * inverseLabF((L + 16) / 116 + a / 500);
		float y = D65_WHITE_POINT[1] * inverseLabF((L + 16) / 116);
		float z = D65_WHITE_POINT[2] * inverseLabF((L + 16) / 116 - b / 200);
		float[] rgb = xyzToSrgb(x, y, z);
		// Channels are truncated, not rounded, when scaled to 0..255.
		return Color.argb(255,
				(int) (rgb[0] * 255), (int) (rgb[1] * 255),
				(int) (rgb[2] * 255));
	}

	@Override
	public int toRgb(int[] componentBytes) {
		return toRgb(toLab(componentBytes[0], componentBytes[1], componentBytes[2], new float[3]));
	}

	/** Bytes 0..255 span L 0..100 and the a and b ranges; the values go into comp. */
	private float[] toLab(int l, int a, int b, float[] comp) {
		// Example: with an a range of -100..100, byte 0 gives -100, byte 255 gives 100 and byte
		// 128 about 0.39; an L byte of 255 gives 100.
		comp[0] = l * 100f / 255;
		comp[1] = aRange[0] + a * (aRange[1] - aRange[0]) / 255;
		comp[2] = bRange[0] + b * (bRange[1] - bRange[0]) / 255;
		return comp;
	}

	@Override
	public void toRgbArray(int[] pixels, int offset, int len, int[] rgbPixels) {
		float[] comp = new float[3];
		for (int i = 0; i < len; i++) {
			// comp is reused for every pixel; the input is interleaved, three values per pixel.
			rgbPixels[i] = toRgb(toLab(pixels[offset], pixels[offset + 1], pixels[offset + 2], comp));
			offset += 3;
		}
	}

	@Override
	public void toRgbArray(int[][] pixels, int[] rgbPixels) {
		float[] comp = new float[3];
		int len = rgbPixels.length;
		for (int i = 0; i < len; i++) {
			// Planar input: pixels[0], pixels[1] and pixels[2] hold the L, a and b bytes.
			rgbPixels[i] = toRgb(toLab(pixels[0][i], pixels[1][i], pixels[2][i], comp));
		}
	}

}
