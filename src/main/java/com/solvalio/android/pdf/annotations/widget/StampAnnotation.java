/*
 * Draws a stamp in one of two ways, chosen at load time. When the dictionary had /AP,
 * ownAppearance is true: drawContent writes nothing, getDrawingPicture defers to the base class,
 * and drawWidget draws inside a layer at the colour's alpha. Otherwise drawContent and
 * getDrawingPicture both draw a frame inset by half the border width, with the /Name text centred
 * and sized by textSize. getName falls back to Draft, and saveToDictionary writes Draft when /Name
 * is absent, so the drawn and saved names agree.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * A rubber stamp. One loaded with an /AP is drawn from it (an image, a signature...) at the
 * stamp's opacity; any other is drawn as a frame with its /Name (Approved, Draft...) in the stamp
 * colour.
 */
public class StampAnnotation extends AnnotationBase {
	/**
	 * False for a newly created stamp, which therefore draws its own frame and text.
	 */
	private boolean ownAppearance;

	public StampAnnotation(String subtype) {
		super(subtype);
		setColor(Color.RED);
		setBorderWidth(2);
		setPrintable(true);
	}

	private String getName() {
		try {
			PdfObject name = dictionary.get("Name");
			// A /Name that is not a name, or a read failure, gives Draft.
			return name instanceof PdfName ? ((PdfName) name).getName() : "Draft";
		} catch (PDFException e) {
			return "Draft";
		}
	}

	private float textSize() {
		// The text size is the smaller of 60% of the height and 1.6 times the width per character,
		// and at least 1. A 100 by 40 stamp reading Approved (8 characters) gets min(24, 20) = 20.
		return Math.max(1, Math.min(bounds.height() * 0.6f, bounds.width() / Math.max(1, getName().length()) * 1.6f));
	}

	@Override
	protected void drawContent(PageContentWriter writer, RenderContext renderContext) throws PDFException {
		if (ownAppearance) {
			return;
		}
		// With stroke width b, the rectangle from b/2 of size w-b by h-b keeps the whole stroke
		// inside the bounds: b = 2 and w = 100 span 1 to 99.
		float b = getBorderWidth(), w = bounds.width(), h = bounds.height();
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(getColor());
		paint.setStrokeWidth(b);
		paint.setStyle(PDFPaint.Style.STROKE);
		writer.fillRect(paint, b / 2, b / 2, w - b, h - b);
		Paint text = textPaint(textSize());
		// Android's ascent is negative, so (h - ascent - descent) / 2 places the baseline so the
		// glyphs sit centred vertically.
		writeText(writer, getName(), (w - text.measureText(getName())) / 2, (h - text.ascent() - text.descent()) / 2, textSize(),
				getColor());
	}

	@Override
	public Picture getDrawingPicture() {
		if (ownAppearance) {
			return super.getDrawingPicture();
		}
		if (drawingPicture == null) {
			float b = getBorderWidth(), w = bounds.width(), h = bounds.height();
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) w, (int) h);
			Paint paint = textPaint(textSize());
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(b);
			// The same frame as drawContent, given here as left, top, right and bottom.
			c.drawRect(b / 2, b / 2, w - b / 2, h - b / 2, paint);
			// The same paint now fills, so the text is drawn solid.
			paint.setStyle(Paint.Style.FILL);
			c.drawText(getName(), (w - paint.measureText(getName())) / 2, (h - paint.ascent() - paint.descent()) / 2, paint);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public void drawWidget(Canvas canvas, boolean selected) {
		// For an /AP appearance, the layer applies the colour's alpha to the whole drawing; either
		// branch returns a count that restoreToCount balances.
		int save = ownAppearance ? canvas.saveLayerAlpha(0, 0, bounds.width(), bounds.height(), Color.alpha(getColor())) : canvas.save();
		super.drawWidget(canvas, selected);
		canvas.restoreToCount(save);
	}

	@Override
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
		// Only the presence of /AP is recorded, and it selects the drawing mode.
		ownAppearance = d.get("AP") != null;
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		// A loaded /Name is kept; otherwise Draft matches getName's default.
		if (d.get("Name") == null) {
			d.put("Name", new PdfName("Draft"));
		}
	}

	@Override
	public String getSubtype() {
		return "Stamp";
	}
}
