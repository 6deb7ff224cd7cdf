/*
 * Stores text markup as a flat array of quadrilateral corners and renders it two ways: drawContent
 * writes PDF path operators through a PageContentWriter, and getDrawingPicture records the same
 * shapes on an Android Picture cached in drawingPicture. Both use line and trace, which turn
 * page-space corners into rectangle-relative points with pictureX and pictureY. bounds follows the
 * corners: setQuadrilaterals and revalidateRectangle rebuild it from them, and shiftRectangle
 * moves corners and rectangle together.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Vector;

/**
 * Text markup: Highlight (quadrilaterals filled, multiplied onto the page), Underline, StrikeOut
 * or Squiggly (a straight or zig-zag line along each quadrilateral). /QuadPoints holds x,y of
 * each quadrilateral's top-left, top-right, bottom-left and bottom-right corners, in page space.
 */
public class HighlightAnnotation extends AnnotationBase {
	/**
	 * Eight floats per quadrilateral; empty at first, so nothing is drawn and revalidateRectangle
	 * leaves bounds alone until points are set or loaded.
	 */
	private float[] quadPoints = new float[0];

	public HighlightAnnotation(String subtype) {
		super(subtype);
		// Only Highlight defaults to yellow; Underline, StrikeOut, Squiggly and any other subtype
		// start red.
		setColor(subtype.equals("Highlight") ? Color.YELLOW : Color.RED);
		setPrintable(true);
	}

	/**
	 * Sets the quadrilaterals (top-left, top-right, bottom-left and bottom-right corners, in page
	 * space) and the rectangle around them.
	 */
	public void setQuadrilaterals(Vector<PointF[]> quads) {
		// Each PointF[] must hold the four corners in the documented order; corner k of quad q
		// lands at q*8+k*2, so quad 1's bottom-left y is index 13.
		quadPoints = new float[quads.size() * 8];
		for (int q = 0; q < quads.size(); q++) {
			for (int k = 0; k < 4; k++) {
				quadPoints[q * 8 + k * 2] = quads.get(q)[k].x;
				quadPoints[q * 8 + k * 2 + 1] = quads.get(q)[k].y;
			}
		}
		revalidateRectangle();
	}

	@Override
	public void revalidateRectangle() {
		if (quadPoints.length < 8) {
			return;
		}
		// Seeding with the first corner keeps the origin out of the box, which an empty starting
		// RectF would pull in through union.
		RectF box = new RectF(quadPoints[0], quadPoints[1], quadPoints[0], quadPoints[1]);
		for (int i = 0; i + 1 < quadPoints.length; i += 2) {
			box.union(quadPoints[i], quadPoints[i + 1]);
		}
		bounds.set(box);
	}

	@Override
	public void shiftRectangle(float tx, float ty) {
		// Corners are page-space values, so they must move too, or the next revalidateRectangle
		// would put the rectangle back.
		for (int i = 0; i + 1 < quadPoints.length; i += 2) {
			quadPoints[i] += tx;
			quadPoints[i + 1] += ty;
		}
		super.shiftRectangle(tx, ty);
	}

	/**
	 * The line of quadrilateral q, relative to the rectangle: x0,y0,x1,y1 along its bottom (a
	 * little above it) or, for StrikeOut, through its middle; and its width.
	 */
	private float[] line(int q) {
		float[] p = quadPoints;
		int i = q * 8;
		// Height is taken on the left edge; the stroke is a fourteenth of it, at least 1, so a
		// 28-unit quad gets width 2 and a 7-unit one 1.
		float height = Math.abs(p[i + 5] - p[i + 1]);
		// f is the fraction of the way from the top edge to the bottom edge: half for StrikeOut,
		// otherwise 6/7, one seventh of the height short of the bottom; the left end runs top-left
		// to bottom-left, the right end top-right to bottom-right.
		float f = getSubtype().equals("StrikeOut") ? 0.5f : 1 - 1f / 7;
		return new float[] { pictureX(p[i] + (p[i + 4] - p[i]) * f), pictureY(p[i + 1] + (p[i + 5] - p[i + 1]) * f),
				pictureX(p[i + 2] + (p[i + 6] - p[i + 2]) * f), pictureY(p[i + 3] + (p[i + 7] - p[i + 3]) * f), Math.max(1, height / 14) };
	}

	/**
	 * Traces the outline of quadrilateral q (Highlight), or its zig-zag line (Squiggly), relative
	 * to the rectangle, into path.
	 */
	private Path trace(int q, Path path) {
		float[] p = quadPoints;
		int i = q * 8;
		if (getSubtype().equals("Highlight")) {
			// Visiting top-right, then bottom-right, then bottom-left goes round the shape; the
			// stored corner order would make a crossed bow-tie.
			path.moveTo(pictureX(p[i]), pictureY(p[i + 1]));
			path.lineTo(pictureX(p[i + 2]), pictureY(p[i + 3]));
			path.lineTo(pictureX(p[i + 6]), pictureY(p[i + 7]));
			path.lineTo(pictureX(p[i + 4]), pictureY(p[i + 5]));
			path.close();
		} else {
			float[] line = line(q);
			// Each tooth spans twice the stroke width: a 40-unit line of width 2 has step 4, so n
			// = 10 segments with odd vertices 2 higher in y; n is at least 1 for short lines.
			float len = (float) Math.hypot(line[2] - line[0], line[3] - line[1]), step = line[4] * 2;
			int n = Math.max(1, (int) (len / step));
			path.moveTo(line[0], line[1]);
			for (int k = 1; k <= n; k++) {
				float s = (float) k / n, up = (k % 2 == 1) ? -step / 2 : 0;
				path.lineTo(line[0] + (line[2] - line[0]) * s, line[1] + (line[3] - line[1]) * s + up);
			}
		}
		return path;
	}

	@Override
	protected void drawContent(PageContentWriter writer, RenderContext renderContext) {
		final PageContentWriter w = writer;
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(getColor());
		paint.setFillColor(getColor());
		boolean fill = getSubtype().equals("Highlight");
		for (int q = 0; q < quadPoints.length / 8; q++) {
			// Underline and StrikeOut are one straight stroke each, so the path setup below is
			// skipped.
			if (getSubtype().equals("Underline") || getSubtype().equals("StrikeOut")) {
				float[] line = line(q);
				paint.setStrokeWidth(line[4]);
				writer.strokeLine(paint, line[0], line[1], line[2], line[3]);
				continue;
			}
			paint.setStrokeWidth(fill ? 0 : line(q)[4]);
			paint.setStyle(fill ? PDFPaint.Style.FILL : PDFPaint.Style.STROKE);
			if (fill) {
				paint.setComposite(PDFPaint.Composite.MULTIPLY);
			}
			// The path is written segment by segment; a straight segment is a cubic with both
			// controls at its end.
			trace(q, new Path() {
				@Override
				public void moveTo(float x, float y) {
					w.moveTo(x, y);
				}

				@Override
				public void lineTo(float x, float y) {
					w.curveTo(x, y, x, y, x, y);
				}

				@Override
				public void close() {
					w.writeString("h\n");
				}
			});
			// Paints the subpath just written for this quadrilateral with the style chosen above.
			writer.applyAndPaint(paint);
		}
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			// Rounded up so a fractional size does not clip the last row or column.
			Canvas c = drawingPicture.beginRecording((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()));
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(getColor());
			for (int q = 0; q < quadPoints.length / 8; q++) {
				if (getSubtype().equals("Highlight")) {
					paint.setStyle(Paint.Style.FILL);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
					c.drawPath(trace(q, new Path()), paint);
				} else if (getSubtype().equals("Squiggly")) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(line(q)[4]);
					c.drawPath(trace(q, new Path()), paint);
				} else {
					float[] line = line(q);
					paint.setStrokeWidth(line[4]);
					c.drawLine(line[0], line[1], line[2], line[3], paint);
				}
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
		PdfArray quads = (PdfArray) d.get("QuadPoints");
		// A trailing partial quadrilateral is dropped: 20 numbers give 20/8*8 = 16, two quads; a
		// missing /QuadPoints gives none.
		quadPoints = new float[quads == null ? 0 : quads.size() / 8 * 8];
		for (int i = 0; i < quadPoints.length; i++) {
			quadPoints[i] = PdfNumbers.toFloat(quads.get(i));
		}
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		PdfArray quads = new PdfArray();
		for (int i = 0; i < quadPoints.length; i++) {
			quads.add(new PdfNumber(quadPoints[i]));
		}
		d.put("QuadPoints", quads);
	}
}
