package com.solvalio.android.pdf.parser;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;

/**
 * Reads a PDF rectangle array [x1 y1 x2 y2] into a RectF with left/top the smaller and
 * right/bottom the larger coordinates.
 */
public class RectangleParser {
	public static RectF toRectF(PdfArray a) throws PDFException {
		float x1 = PdfNumbers.toFloat(a.get(0));
		float y1 = PdfNumbers.toFloat(a.get(1));
		float x2 = PdfNumbers.toFloat(a.get(2));
		float y2 = PdfNumbers.toFloat(a.get(3));
		// The coordinates are sorted. [10 50 0 0] gives left 0, top 0, right 10, bottom 50, so top
		// is the smaller y.
		return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
	}
}
