/*
 * Keeps a line as two page-space end points plus two ending names, and derives its rectangle from
 * them with a margin wide enough for arrow heads. drawContent writes line and endings as PDF path
 * operators, getDrawingPicture records them on a cached Android Picture; both get arrow geometry
 * from arrowHead. /L and /LE carry points and endings to and from the dictionary, after the
 * ShapeAnnotation entries.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

/**
 * A straight line from /L's first point to its second, with the line endings of /LE; OpenArrow
 * and ClosedArrow endings are drawn, the closed one filled with the interior colour.
 */
public class LineAnnotation extends ShapeAnnotation {
	/**
	 * Final and changed in place with set and offset, so setLine copies the caller's coordinates
	 * rather than keeping its objects.
	 */
	private final PointF start = new PointF(), end = new PointF();
	private String startEnding = "None", endEnding = "None";

	public LineAnnotation(float verticalPosition) {
		super(verticalPosition);
	}

	public LineAnnotation(String subtype) {
		super(subtype);
	}

	/**
	 * The end points, in page space.
	 */
	public void setLine(PointF start, PointF end) {
		this.start.set(start);
		this.end.set(end);
		revalidateRectangle();
	}

	/**
	 * The start and end endings.
	 */
	public String[] getLineEndings() {
		return new String[] { startEnding, endEnding };
	}

	/**
	 * The endings: None, OpenArrow, ClosedArrow or another /LE name.
	 */
	public void setLineEndings(String startEnding, String endEnding) {
		this.startEnding = startEnding;
		this.endEnding = endEnding;
	}

	/**
	 * Equal to the arrow length in arrowHead, so a head, whose wings lie that far from the tip,
	 * stays inside the rectangle; border width 1 gives 9.
	 */
	private float margin() {
		return getBorderWidth() * 3 + 6;
	}

	@Override
	public void revalidateRectangle() {
		float m = margin();
		bounds.set(Math.min(start.x, end.x) - m, Math.min(start.y, end.y) - m, Math.max(start.x, end.x) + m,
				Math.max(start.y, end.y) + m);
	}

	@Override
	public void shiftRectangle(float tx, float ty) {
		start.offset(tx, ty);
		end.offset(tx, ty);
		super.shiftRectangle(tx, ty);
	}

	/**
	 * The two strokes of an arrow head at tip, pointing away from the other end.
	 */
	private float[] arrowHead(PointF tip, PointF from) {
		float len = getBorderWidth() * 3 + 6;
		// Direction from the far end to the tip; each wing lies len back along it, turned 30
		// degrees aside. From (0,0) to tip (10,0) with len 9 the wings fall near (2.21, 4.5) and
		// (2.21, -4.5).
		double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
		return new float[] { pictureX(tip.x - (float) (len * Math.cos(angle - Math.PI / 6))),
				pictureY(tip.y - (float) (len * Math.sin(angle - Math.PI / 6))),
				pictureX(tip.x - (float) (len * Math.cos(angle + Math.PI / 6))),
				pictureY(tip.y - (float) (len * Math.sin(angle + Math.PI / 6))) };
	}

	@Override
	protected void drawContent(PageContentWriter writer, RenderContext renderContext) {
		PDFPaint paint = getPdfPaint();
		writer.strokeLine(paint, pictureX(start.x), pictureY(start.y), pictureX(end.x), pictureY(end.y));
		writeEnding(writer, paint, startEnding, start, end);
		writeEnding(writer, paint, endEnding, end, start);
	}

	private void writeEnding(PageContentWriter writer, PDFPaint paint, String ending, PointF tip, PointF from) {
		// None and any other /LE name leave the end bare.
		if (!ending.equals("OpenArrow") && !ending.equals("ClosedArrow")) {
			return;
		}
		float[] a = arrowHead(tip, from);
		float x = pictureX(tip.x), y = pictureY(tip.y);
		writer.moveTo(a[0], a[1]);
		// Straight segments as cubics with both controls at the end point: wing, tip, other wing.
		writer.curveTo(x, y, x, y, x, y);
		writer.curveTo(a[2], a[3], a[2], a[3], a[2], a[3]);
		// A closed head is closed and painted with the annotation's paint; an open one uses a copy
		// forced to stroke, so the V is not filled and the shared paint is untouched.
		if (ending.equals("ClosedArrow")) {
			writer.writeString("h\n");
			writer.applyAndPaint(paint);
		} else {
			PDFPaint stroke = new PDFPaint(paint);
			stroke.setStyle(PDFPaint.Style.STROKE);
			writer.applyAndPaint(stroke);
		}
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) bounds.width(), (int) bounds.height());
			Paint paint = getPaint();
			paint.setAntiAlias(true);
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.STROKE);
			c.drawLine(pictureX(start.x), pictureY(start.y), pictureX(end.x), pictureY(end.y), paint);
			drawEnding(c, paint, startEnding, start, end);
			drawEnding(c, paint, endEnding, end, start);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	private void drawEnding(Canvas c, Paint paint, String ending, PointF tip, PointF from) {
		if (!ending.equals("OpenArrow") && !ending.equals("ClosedArrow")) {
			return;
		}
		float[] a = arrowHead(tip, from);
		Path head = new Path();
		head.moveTo(a[0], a[1]);
		head.lineTo(pictureX(tip.x), pictureY(tip.y));
		head.lineTo(a[2], a[3]);
		if (ending.equals("ClosedArrow")) {
			head.close();
			// Fill first so the outline stroked after it shows on top; without an interior colour
			// the head is only outlined.
			if (hasFill()) {
				Paint fill = new Paint(paint);
				fill.setColor(getInternalColor());
				fill.setStyle(Paint.Style.FILL);
				c.drawPath(head, fill);
			}
		}
		c.drawPath(head, paint);
	}

	@Override
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
		super.loadFromDictionary(d, ctx, res, dests, pageHeight);
		PdfArray l = (PdfArray) d.get("L");
		// Only an exact four-number /L replaces the points and a two-entry /LE the endings;
		// otherwise earlier values stay, (0,0) and None on a new object.
		if (l != null && l.size() == 4) {
			start.set(PdfNumbers.toFloat(l.get(0)), PdfNumbers.toFloat(l.get(1)));
			end.set(PdfNumbers.toFloat(l.get(2)), PdfNumbers.toFloat(l.get(3)));
		}
		PdfArray le = (PdfArray) d.get("LE");
		if (le != null && le.size() == 2) {
			startEnding = ((PdfName) le.get(0)).getName();
			endEnding = ((PdfName) le.get(1)).getName();
		}
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		PdfArray l = new PdfArray();
		l.add(new PdfNumber(start.x));
		l.add(new PdfNumber(start.y));
		l.add(new PdfNumber(end.x));
		l.add(new PdfNumber(end.y));
		d.put("L", l);
		PdfArray le = new PdfArray();
		le.add(new PdfName(startEnding));
		le.add(new PdfName(endEnding));
		d.put("LE", le);
	}

	@Override
	public String getSubtype() {
		// Line whatever subtype was given to the constructor.
		return "Line";
	}

	@Override
	public String getTypeName() {
		return "Line";
	}
}
