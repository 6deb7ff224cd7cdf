/*
 * Builds text markup from a drag. The dragged rectangle, mapped to page coordinates, selects text
 * on the page, and the quadrilaterals of that selection become a HighlightAnnotation of the given
 * subtype. The subtype also picks one color, which both the translucent preview rectangle and the
 * annotation use.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.HighlightAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Drag over text: the text under the drag is highlighted, underlined or struck out (the subtype:
 * "Highlight", "Underline" or "StrikeOut"). Nothing is made where there is no text.
 */
public class MarkupDrawingTool extends AnnotDrawingTool {
	private final String subtype;
	private final Paint fill = new Paint();

	public MarkupDrawingTool(Context context, String subtype) {
		super(context);
		this.subtype = subtype;
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(getColor());
		// An alpha of 80 out of 255 keeps the text under the preview visible.
		fill.setAlpha(80);
	}

	/**
	 * Any subtype other than Underline or StrikeOut, null included, falls back to yellow.
	 */
	private int getColor() {
		if ("Underline".equals(subtype))
			return Color.GREEN;
		if ("StrikeOut".equals(subtype))
			return Color.RED;
		return Color.YELLOW;
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		TextSelection text = page.selectText(toPage(dragRect()));
		if (text == null || text.getQuadrilaterals().isEmpty())
			return null;
		HighlightAnnotation annot = new HighlightAnnotation(subtype);
		annot.setColor(getColor());
		annot.setQuadrilaterals(text.getQuadrilaterals());
		return annot;
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		canvas.drawRect(dragRect(), fill);
	}
}
