package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

import java.util.Vector;

/**
 * A piece of text found on a page: its text, its quadrilateral (top left, top right, bottom left,
 * bottom right, in page space) and the index of its page (-1 if unknown).
 */
public class TextPosition implements TextSelection {
	private final String text;
	private final PathShape shape;
	private final PointF[] quad;
	private final int pageIndex;

	public TextPosition(String text, PathShape shape, PointF[] quad, float angle, int pageIndex) {
		this.text = text;
		this.shape = shape;
		// The quad array is kept as given, not copied.
		this.quad = quad;
		this.pageIndex = pageIndex;
	}

	public TextPosition(String text, PathShape shape, PointF[] quad, float angle) {
		// A page index of -1 marks an unknown page.
		this(text, shape, quad, angle, -1);
	}

	@Override
	public String getText() {
		return text;
	}

	public PointF[] getQuadrilateral() {
		return quad;
	}

	@Override
	public Vector<PointF[]> getQuadrilaterals() {
		// A new vector is built on every call, but it holds the same quad array, so changing its
		// points changes this position.
		Vector<PointF[]> quads = new Vector<PointF[]>();
		quads.add(quad);
		return quads;
	}

	@Override
	public Shape getSelectionShape() {
		return shape;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
