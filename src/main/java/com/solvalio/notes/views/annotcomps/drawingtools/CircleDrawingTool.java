/*
 * Reuses the base tool's touch handling and its conversion from a dragged box to page space. Only
 * the annotation it makes and the oval shape of the preview differ.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.CircleAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Drag the rectangle of an ellipse: a circle annotation with a red border.
 */
public class CircleDrawingTool extends AnnotDrawingTool {

	public CircleDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		// boxed returns null for a drag shorter than MIN_DRAG in both directions, so finish adds
		// nothing and the tool waits.
		return boxed(new CircleAnnotation("Circle"), Color.RED, 2);
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		// The oval fills the same dragged rectangle that boxed gives the annotation.
		canvas.drawOval(dragRect(), paint);
	}
}
