/*
 * Declares a text string and its rectangle bounds as a region.
 */
package com.solvalio.android.pdf.text;

import android.graphics.RectF;

public class TextRegion {
	private RectF bounds;
	private String text;
	
	public TextRegion(String text, RectF bounds) {
	}
	
}
