package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;

/**
 * Rectangle inset by half the border width, so the stroke stays inside the annotation rectangle;
 * the same rectangle is written to PDF content and drawn into the Picture.
 */
public class SquareAnnotation extends ShapeAnnotation {
	public SquareAnnotation(float verticalPosition) {
		super(verticalPosition);
	}

	public SquareAnnotation(String subtype) {
		super(subtype);
		// The subtype is always set to "Square", whatever was passed.
		setSubtype("Square");
	}

	@Override
	protected void drawContent(PageContentWriter contentWriter, RenderContext renderContext) {
		// The rectangle is inset by half the border width. Example: a 100 by 50 annotation with
		// border width 2 gives a rectangle at 1,1 sized 98 by 48.
		float b = getBorderWidth() / 2, w = getRectangle().width(), h = getRectangle().height();
		contentWriter.fillRect(getPdfPaint(), b, b, w - 2 * b, h - 2 * b);
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			float b = getBorderWidth() / 2, w = getRectangle().width(), h = getRectangle().height();
			drawingPicture = new Picture();
			// The recording size is truncated to whole units.
			Canvas c = drawingPicture.beginRecording((int) w, (int) h);
			Path p = new Path();
			p.addRect(b, b, w - b, h - b, Path.Direction.CW);
			drawShape(c, p);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Square";
	}

	@Override
	public String getTypeName() {
		return "Square";
	}
}
