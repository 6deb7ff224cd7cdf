package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Vector;

/** Text on a page with the area it covers. */
public interface TextSelection {
	/** One quadrilateral per piece of text, its points in the order top left, top right, bottom left, bottom right. */
	Vector<PointF[]> getQuadrilaterals();

	/**
	 * This is the area the text covers, used for drawing the selection.
	 */
	Shape getSelectionShape();

	String getText();
}
