/*
 * Holds an ink annotation's strokes as a list of gestures, where each gesture is a vertex list in
 * page coordinates. The load and save methods convert between these gestures and the flat x,y
 * number arrays of /InkList. revalidateRectangle derives the bounds from the vertices, and
 * shiftRectangle moves every vertex before calling the base class. drawContent writes the strokes
 * as PDF content. getDrawingPicture records them once into a cached Picture for the screen. Both
 * map each point through pictureX and pictureY.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Vertices;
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
 * A free-hand ink annotation: one stroked polyline per gesture of /InkList, in page space.
 */
public class MovableAnnotation extends AnnotationBase {
	/**
	 * The getter returns this same object, so changes made through it reach the annotation until
	 * loadFromDictionary replaces it.
	 */
	private GestureListImpl gestures = new GestureListImpl();

	public MovableAnnotation(String subtype) {
		super(subtype);
	}

	public GestureListImpl getGestures() {
		return gestures;
	}

	@Override
	public void revalidateRectangle() {
		// The margin is half the border width plus one, so a stroke centred on the vertices stays
		// inside the rectangle; with width 4 and vertices spanning x 10 to 50, m is 3 and the
		// rectangle runs from 7 to 53.
		float m = getBorderWidth() / 2 + 1;
		// The extremes start inverted so the first vertex sets all four; the maximums start at
		// -MAX_VALUE because Float.MIN_VALUE is positive.
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int g = 0; g < gestures.getGestureCount(); g++) {
			Vertices v = gestures.getGesture(g);
			for (int i = 0; i < v.getVertexCount(); i++) {
				PointF p = v.getVertex(i);
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
		}
		// minX <= maxX holds only if at least one vertex was seen; with no vertices the bounds
		// keep their previous value.
		if (minX <= maxX) {
			bounds.set(minX - m, minY - m, maxX + m, maxY + m);
		}
	}

	@Override
	public void shiftRectangle(float tx, float ty) {
		for (int g = 0; g < gestures.getGestureCount(); g++) {
			Vertices v = gestures.getGesture(g);
			for (int i = 0; i < v.getVertexCount(); i++) {
				// PointF.offset changes the stored point in place, so the lists themselves move.
				v.getVertex(i).offset(tx, ty);
			}
		}
		super.shiftRectangle(tx, ty);
	}

	@Override
	protected void drawContent(PageContentWriter writer, RenderContext renderContext) {
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(getColor());
		paint.setFillColor(getColor());
		paint.setStrokeWidth(getBorderWidth());
		paint.setStyle(PDFPaint.Style.STROKE);
		// Set once any vertex has been written, so an annotation without vertices writes no
		// painting step.
		boolean any = false;
		for (int g = 0; g < gestures.getGestureCount(); g++) {
			Vertices v = gestures.getGesture(g);
			for (int i = 0; i < v.getVertexCount(); i++) {
				float x = pictureX(v.getVertex(i).x), y = pictureY(v.getVertex(i).y);
				if (i == 0) {
					writer.moveTo(x, y);
				} else {
					// A cubic curve whose two control points equal its end point traces a straight
					// segment; each gesture starts with moveTo when i is 0, so separate strokes
					// are not joined.
					writer.curveTo(x, y, x, y, x, y);
				}
				any = true;
			}
		}
		if (any) {
			writer.applyAndPaint(paint);
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// The Picture is built only while drawingPicture is null and is reused after that.
		if (drawingPicture == null) {
			Path path = new Path();
			for (int g = 0; g < gestures.getGestureCount(); g++) {
				Vertices v = gestures.getGesture(g);
				for (int i = 0; i < v.getVertexCount(); i++) {
					float x = pictureX(v.getVertex(i).x), y = pictureY(v.getVertex(i).y);
					if (i == 0) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}
			}
			drawingPicture = new Picture();
			// The recording size is the bounds truncated to int; the path is already in picture
			// coordinates from pictureX and pictureY.
			Canvas c = drawingPicture.beginRecording((int) bounds.width(), (int) bounds.height());
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(getColor());
			paint.setStrokeWidth(getBorderWidth());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			c.drawPath(path, paint);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	protected void loadFromDictionary(PdfDictionary d, DocumentContext ctx, ResourceMap res, Destinations dests, float pageHeight)
			throws PDFException {
		Vector<VertexList> list = new Vector<VertexList>();
		// A missing /InkList leaves the list empty. Each stroke is read in x,y pairs while i + 1 <
		// size, so an odd trailing number is dropped: [10 20 30 40 50] gives (10,20) and (30,40).
		PdfArray ink = (PdfArray) d.get("InkList");
		for (int g = 0; ink != null && g < ink.size(); g++) {
			PdfArray stroke = (PdfArray) ink.get(g);
			Vector<PointF> points = new Vector<PointF>();
			for (int i = 0; i + 1 < stroke.size(); i += 2) {
				points.add(new PointF(PdfNumbers.toFloat(stroke.get(i)), PdfNumbers.toFloat(stroke.get(i + 1))));
			}
			list.add(new VertexList(points));
		}
		// Each VertexList copies its Vector and starts unmodified.
		gestures = new GestureListImpl(list);
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		// After the base entries, /InkList is replaced by one array per gesture with x then y per
		// vertex, the layout loadFromDictionary reads.
		super.saveToDictionary(d);
		PdfArray ink = new PdfArray();
		for (int g = 0; g < gestures.getGestureCount(); g++) {
			Vertices v = gestures.getGesture(g);
			PdfArray stroke = new PdfArray();
			for (int i = 0; i < v.getVertexCount(); i++) {
				stroke.add(new PdfNumber(v.getVertex(i).x));
				stroke.add(new PdfNumber(v.getVertex(i).y));
			}
			ink.add(stroke);
		}
		d.put("InkList", ink);
	}

	/**
	 * The subtype is always Ink, whatever string the constructor was given.
	 */
	@Override
	public String getSubtype() {
		return "Ink";
	}

	@Override
	public String getTypeName() {
		return "Ink";
	}
}
