/*
 * Resolves palette indices to packed colors prepared by the factory; every conversion is a plain
 * table lookup.
 */
package com.solvalio.android.pdfViewer.colorspace;

public class IndexedColorSpace implements ColorSpace {

	private int lookup[];
	
	public IndexedColorSpace(int[] lookup) {
		this.lookup = lookup;
	}

	@Override
	public int getNumComponents() {
		return 1;
	}

	@Override
	public int toRgb(float[] comps) {

		// The float component is an index and is truncated, so 2.9 reads entry 2. Indices outside
		// the table throw ArrayIndexOutOfBoundsException.
		return lookup[(int)comps[0]];		
	}

	@Override
	public int toRgb(int[] comps) {
		return lookup[comps[0]];
	}

	
	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgb) {
		
		for (int i = 0; i < length; i++) {
			rgb[i] = lookup[comps[i + offset]];
		}
	}
	
	
	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		
		for (int i = 0, len = rgb.length; i < len; i++) {
			rgb[i] = lookup[comps[0][i]];
		}	
	}

	public int getEntry(int nIndex) {
		
		return lookup[nIndex];
	}
}
