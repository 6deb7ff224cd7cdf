package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.FreeTextAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Drag a box: a free text annotation with a border, whose text is edited at once.
 */
public class FreeTextDrawingTool extends AnnotDrawingTool {

	public FreeTextDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		if (!dragged())
			return null;
		RectF r = toPage(dragRect());
		FreeTextAnnotation annot = new FreeTextAnnotation("FreeText");
		annot.setBounds(r.left, r.top, r.width(), r.height());
		annot.setColor(Color.BLACK);
		annot.setBorderWidth(1);
		return annot;
	}

	/**
	 * Selecting a new free text opens its editor.
	 */
	@Override
	protected void annotationAdded(AnnotationBase annot, PDFPageView view) {
		view.getViewer().selectAnnotation(annot, view.getPage().getPageIndex());
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		canvas.drawRect(dragRect(), paint);
	}
}
