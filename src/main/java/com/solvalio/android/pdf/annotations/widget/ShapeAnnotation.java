/*
 * Keeps the interior colour and border dash pattern that shapes share. Together with the base
 * border width and colour, these are turned into paints for two outputs: getPdfPaint for PDF
 * content, and getPaint and drawShape for an Android Canvas. loadFromDictionary reads /IC and the
 * /BS dash, saveToDictionary writes them back, and copyPropertiesTo passes them to another shape.
 * An interior colour with zero alpha means no fill, and a border width of zero means no border;
 * the paints test these only through hasFill and hasBorder.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * A shape drawn with the annotation colour as its border and the interior colour (/IC) as its
 * fill.
 */
public abstract class ShapeAnnotation extends AnnotationBase {
	/**
	 * Transparent means no fill; a loaded colour carries the annotation colour's alpha.
	 */
	private int internalColor = Color.TRANSPARENT;
	/** The dash array of a dashed border (/BS /S /D), or null for a solid one. */
	private float[] borderDash;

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
		// Without a fill, the fill colour falls back to the border colour, and the style chosen
		// below is then STROKE. Fill with border gives FILLANDSTROKE, fill alone gives FILL, and
		// no fill gives STROKE even when the width is zero.
		paint.setFillColor(hasFill() ? internalColor : getColor());
		paint.setStrokeWidth(getBorderWidth());
		paint.setDashPattern(borderDash, 0);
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
		// A dash effect is set only for a dashed border; otherwise the paint strokes solid lines.
		if (borderDash != null) {
			paint.setPathEffect(new DashPathEffect(borderDash, 0));
		}
		return paint;
	}

	/**
	 * Draws the path filled with the interior colour, then its border over the fill.
	 */
	protected void drawShape(Canvas c, Path path) {
		// The fill is drawn first so the border, centred on the path edge, lies over it; one paint
		// is reused by changing its colour and style.
		Paint paint = getPaint();
		paint.setAntiAlias(true);
		if (hasFill()) {
			paint.setColor(internalColor);
			paint.setStyle(Paint.Style.FILL);
			c.drawPath(path, paint);
		}
		if (hasBorder()) {
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.STROKE);
			c.drawPath(path, paint);
		}
	}

	public boolean hasFill() {
		// Only alpha counts: any RGB value with alpha 0 is treated as no fill.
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

	public float[] getBorderDash() {
		return borderDash;
	}

	public void setBorderDash(float[] dash) {
		borderDash = dash;
	}

	public void setBorderEffect(String style, int intensity) {
		// /BE goes straight into the dictionary; no field here holds it, so this class's load and
		// save do not touch it.
		dictionary.put("BE", AppearanceBuilder.createBorderEffect(style, intensity));
	}

	@Override
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
		try {
			// If toColor throws, the interior is transparent and there is no fill.
			int ic = AppearanceBuilder.toColor((PdfArray) d.get("IC"));
			// Keeps the RGB of /IC but takes the alpha from the annotation colour; /IC red with
			// colour alpha 0x80 gives 0x80FF0000. If the annotation colour has alpha 0, hasFill is
			// false.
			internalColor = ic == Color.TRANSPARENT ? ic : (ic & 0xFFFFFF) | (getColor() & 0xFF000000);
		} catch (AppearanceException e) {
			internalColor = Color.TRANSPARENT;
		}
		PdfDictionary bs = (PdfDictionary) d.get("BS");
		PdfObject style = bs == null ? null : bs.get("S");
		// Only /S /D sets a dash; any other style leaves borderDash as it was. A missing or empty
		// /D gives the pattern [3].
		if (style instanceof PdfName && ((PdfName) style).getName().equals("D")) {
			PdfArray dash = (PdfArray) bs.get("D");
			borderDash = new float[] { 3 };
			if (dash != null && dash.size() > 0) {
				borderDash = new float[dash.size()];
				for (int i = 0; i < dash.size(); i++)
					borderDash[i] = PdfNumbers.toFloat(dash.get(i));
			}
		}
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		// /IC is removed when there is no fill, so a stale interior colour is not saved.
		if (hasFill()) {
			d.put("IC", colorArray(internalColor));
		} else {
			d.remove("IC");
		}
		if (borderDash != null) {
			// A dashed border needs d to already hold a /BS dictionary at this point.
			PdfDictionary bs = (PdfDictionary) d.get("BS");
			PdfArray dash = new PdfArray();
			for (float f : borderDash)
				dash.add(new PdfNumber(f));
			bs.put("S", new PdfName("D"));
			bs.put("D", dash);
		}
	}

	@Override
	public void copyPropertiesTo(AnnotationBase target) {
		super.copyPropertiesTo(target);
		// Only shapes receive these values, and the target shares the same dash array rather than
		// a copy.
		if (target instanceof ShapeAnnotation) {
			((ShapeAnnotation) target).internalColor = internalColor;
			((ShapeAnnotation) target).borderDash = borderDash;
		}
	}
}
