package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Tap a place: a yellow note (text annotation) there, whose text is edited at once.
 */
public class NoteDrawingTool extends AnnotDrawingTool {
	/** The size of the note icon, in page units. */
	private static final float SIZE = 20;

	public NoteDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		// The note goes at currentPoint, not startPoint, and a drag is not required.
		PointF p = toPage(currentPoint);
		NoteAnnotation annot = new NoteAnnotation("Text");
		// The tap is the icon's upper left corner; page space has y up.
		annot.setBounds(p.x, p.y - SIZE, SIZE, SIZE);
		annot.setColor(Color.YELLOW);
		return annot;
	}

	@Override
	protected void annotationAdded(AnnotationBase annot, PDFPageView view) {
		// The new note is selected and its text opened at once. If it gets no component (hidden or
		// locked), nothing opens.
		AnnotComponent c = view.getViewer().selectAnnotation(annot, view.getPage().getPageIndex());
		if (c != null)
			c.showNote();
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		// SIZE is in page units but the preview is in view pixels, so it is scaled by the zoom: 20
		// at zoom 1.5 previews as 30 pixels.
		float s = SIZE * pageView.getViewer().getCurrentScale();
		canvas.drawRect(currentPoint.x, currentPoint.y, currentPoint.x + s, currentPoint.y + s, paint);
	}
}
