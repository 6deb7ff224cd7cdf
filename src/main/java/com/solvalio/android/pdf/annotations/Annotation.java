package com.solvalio.android.pdf.annotations;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An annotation of a page: its rectangle (page space, origin top-left, y down) and its drawing.
 */
public interface Annotation {
	/**
	 * AnnotationBase.paint draws nothing while this returns true.
	 */
	boolean isHidden();

	RectF getRectangle();

	/**
	 * Draws the annotation with its top-left corner at the canvas origin.
	 */
	void paint(Canvas canvas, boolean forPrinting);
}
