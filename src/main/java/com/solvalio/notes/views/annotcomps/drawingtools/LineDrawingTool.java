/*
 * Turns a finished drag into a red line annotation of width 2 from the drag's start to its end
 * point. While the drag is still going, it draws the same segment on the canvas in view
 * coordinates with the inherited paint.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.LineAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Drag from one end to the other: a red line annotation.
 */
public class LineDrawingTool extends AnnotDrawingTool {

	public LineDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		// A press that did not count as a drag makes no annotation.
		if (!dragged())
			return null;
		LineAnnotation annot = new LineAnnotation("Line");
		annot.setColor(Color.RED);
		annot.setBorderWidth(2);
		// Both end points go from view to page coordinates here, while the preview draws the raw
		// view points.
		annot.setLine(toPage(startPoint), toPage(currentPoint));
		return annot;
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		canvas.drawLine(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y, paint);
	}
}
