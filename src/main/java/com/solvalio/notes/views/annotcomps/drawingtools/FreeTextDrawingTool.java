package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Color;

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
		// Transparent colour, border width 1; null when the drag was too short.
		return boxed(new FreeTextAnnotation("FreeText"), Color.TRANSPARENT, 1);
	}

	/**
	 * Selecting a new free text opens its editor.
	 */
	@Override
	protected void annotationAdded(AnnotationBase annot, PDFPageView view) {
		// The index is that of the page the annotation was just added to.
		view.getViewer().selectAnnotation(annot, view.getPage().getPageIndex());
	}
}
