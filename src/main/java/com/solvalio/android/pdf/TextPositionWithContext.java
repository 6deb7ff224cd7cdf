package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.PathShape;

/** A search hit with some of the text before and after it on its line. */
public class TextPositionWithContext extends TextPosition {
	private final String contextBefore;
	private final String contextAfter;

	/**
	 * The argument order is the order on the line: the text before the hit, the hit itself, then
	 * the text after it.
	 */
	public TextPositionWithContext(int pageIndex, String contextBefore, String text, String contextAfter,
			PathShape shape, PointF[] quad, float angle) {
		// The hit itself is text; the two context strings lie either side of it on the same line.
		super(text, shape, quad, angle, pageIndex);
		this.contextBefore = contextBefore;
		this.contextAfter = contextAfter;
	}

	public String getContextBefore() {
		return contextBefore;
	}

	public String getContextAfter() {
		return contextAfter;
	}
}
