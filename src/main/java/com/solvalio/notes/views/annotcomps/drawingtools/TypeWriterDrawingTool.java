package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.FreeTextAnnotation;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Tap a place: typewriter text there (a free text annotation with no border or fill), edited at
 * once.
 */
public class TypeWriterDrawingTool extends AnnotDrawingTool {
	/** The size of a new typewriter box, in page units. */
	private static final float WIDTH = 150, HEIGHT = 20;

	public TypeWriterDrawingTool(Context context) {
		super(context);
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		PointF p = toPage(currentPoint);
		FreeTextAnnotation annot = new FreeTextAnnotation("FreeText");
		// The IT (intent) entry FreeTextTypeWriter marks this free text as typewriter text rather
		// than a callout or plain box.
		annot.getDictionary().put("IT", new PdfName("FreeTextTypeWriter"));
		// The tap is the box's upper left corner; page space has y up.
		annot.setBounds(p.x, p.y - HEIGHT, WIDTH, HEIGHT);
		// A border width of 0 leaves the box without a frame.
		annot.setBorderWidth(0);
		return annot;
	}

	@Override
	protected void annotationAdded(AnnotationBase annot, PDFPageView view) {
		// The component is selected at once, so the text can be typed right away. The returned
		// component is not needed here.
		view.getViewer().selectAnnotation(annot, view.getPage().getPageIndex());
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		// WIDTH and HEIGHT are page units scaled to view pixels: 150 x 20 at zoom 2 previews as
		// 300 x 40.
		float zoom = pageView.getViewer().getCurrentScale();
		canvas.drawRect(currentPoint.x, currentPoint.y, currentPoint.x + WIDTH * zoom, currentPoint.y + HEIGHT * zoom, paint);
	}
}
