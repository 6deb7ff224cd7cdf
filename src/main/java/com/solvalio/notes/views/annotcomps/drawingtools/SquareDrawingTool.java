/*
 * Turns a dragged box into a square annotation with a red border of width 2. It hands the new
 * annotation, the color and the width to the inherited boxed helper and returns whatever that
 * gives back.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.SquareAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Drag a rectangle: a square annotation with a red border.
 */
public class SquareDrawingTool extends AnnotDrawingTool {

	public SquareDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		return boxed(new SquareAnnotation("Square"), Color.RED, 2);
	}
}
