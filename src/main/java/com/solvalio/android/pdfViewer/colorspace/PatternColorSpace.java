/*
 * Wraps an optional underlying color space and forwards every conversion to it. With no base, it
 * reports one component, float conversion gives opaque black, int conversion gives 0, and the
 * array methods leave the output untouched.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

public class PatternColorSpace implements ColorSpace {

	private ColorSpace base;
	
	public PatternColorSpace(ColorSpace base) {
		this.base = base;
	}
	
	@Override
	public int getNumComponents() {
		return base != null ? base.getNumComponents() : 1;
	}

	@Override
	public int toRgb(float[] comps) {
		return base != null ? base.toRgb(comps) : Color.BLACK;
	}

	@Override
	public int toRgb(int[] comps) {
		return base != null ? base.toRgb(comps) : 0;
	}

	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgbArray) {
		if (base != null) {
			base.toRgbArray(comps, offset, length, rgbArray);
		}
		
	}

	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		if (base != null) {
			base.toRgbArray(comps, rgb);
		}		
	}

	public ColorSpace getBase() {
		return base;
	}

}
