package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Color;

/**
 * Free-hand strokes of a wide, translucent yellow marker, made into an ink annotation.
 */
public class FreeHighlightDrawingTool extends InkDrawingTool {

	public FreeHighlightDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected int getColor() {
		// Alpha 128 of 255 is about half opaque, so the text underneath shows through.
		return Color.argb(128, 255, 255, 0);
	}

	@Override
	protected float getLineWidth() {
		// Width in page units; the preview multiplies it by the zoom.
		return 12;
	}
}
