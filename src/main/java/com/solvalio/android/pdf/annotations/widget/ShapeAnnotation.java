package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Color;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * A shape drawn with the annotation colour as its border and the interior colour (/IC) as its
 * fill.
 */
public abstract class ShapeAnnotation extends AnnotationBase {
	private int internalColor = Color.TRANSPARENT;

	public ShapeAnnotation(float verticalPosition) {
		super(verticalPosition);
	}

	public ShapeAnnotation(String subtype) {
		super(subtype);
	}

	/**
	 * The paint for PageContentWriter: border colour and width, interior fill, style from both.
	 */
	public PDFPaint getPdfPaint() {
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(getColor());
		paint.setFillColor(hasFill() ? internalColor : getColor());
		paint.setStrokeWidth(getBorderWidth());
		if (hasFill()) {
			paint.setStyle(hasBorder() ? PDFPaint.Style.FILLANDSTROKE : PDFPaint.Style.FILL);
		} else {
			paint.setStyle(PDFPaint.Style.STROKE);
		}
		return paint;
	}

	/**
	 * An Android paint with the border width; colour and style are set by the caller.
	 */
	public Paint getPaint() {
		Paint paint = new Paint();
		paint.setStrokeWidth(getBorderWidth());
		return paint;
	}

	public boolean hasFill() {
		return Color.alpha(internalColor) != 0;
	}

	public boolean hasBorder() {
		return getBorderWidth() > 0;
	}

	/**
	 * The interior colour, with the annotation's opacity.
	 */
	public int getInternalColor() {
		return internalColor;
	}

	public void setInternalColor(int color) {
		internalColor = color;
	}

	public void setBorderEffect(String style, int intensity) {
		dictionary.put("BE", AppearanceBuilder.createBorderEffect(style, intensity));
	}

	@Override
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
		try {
			int ic = AppearanceBuilder.toColor((PdfArray) d.get("IC"));
			internalColor = ic == Color.TRANSPARENT ? ic : (ic & 0xFFFFFF) | (getColor() & 0xFF000000);
		} catch (AppearanceException e) {
			internalColor = Color.TRANSPARENT;
		}
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		if (hasFill()) {
			d.put("IC", colorArray(internalColor));
		} else {
			d.remove("IC");
		}
	}

	@Override
	public void copyPropertiesTo(AnnotationBase target) {
		super.copyPropertiesTo(target);
		if (target instanceof ShapeAnnotation) {
			((ShapeAnnotation) target).internalColor = internalColor;
		}
	}
}
