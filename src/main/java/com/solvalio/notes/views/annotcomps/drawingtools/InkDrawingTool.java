/*
 * Collects strokes as lists of page view pixel points. Each press starts a new stroke, each drag
 * adds to the last one, and a release only ends the stroke, without calling finish(). When
 * finish() runs, createAnnotation turns each stroke of two or more points into page space,
 * smoothing it when it has four or more, and adds it as one gesture of a single MovableAnnotation;
 * it then clears the strokes. getColor and getLineWidth set both the preview and the annotation,
 * so subclasses change the look of both by overriding them.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.GestureListImpl;
import com.solvalio.android.pdf.annotations.widget.MovableAnnotation;
import com.solvalio.android.pdf.annotations.widget.VertexList;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

/**
 * Free-hand strokes on one page, made into one ink annotation when the tool stops: by turning the
 * tool off, a double tap, or a touch on another page or outside the pages.
 */
public class InkDrawingTool extends AnnotDrawingTool {
	/**
	 * One inner vector per stroke, in page view pixels; emptied by startDrawing and by
	 * createAnnotation.
	 */
	private final Vector<Vector<PointF>> strokes = new Vector<Vector<PointF>>();

	public InkDrawingTool(Context context) {
		super(context);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	protected int getColor() {
		return Color.BLUE;
	}

	protected float getLineWidth() {
		return 2;
	}

	private void newStroke(PointF p) {
		Vector<PointF> stroke = new Vector<PointF>();
		// A copy, because startPoint is a shared field that pressed() overwrites for the next
		// stroke.
		stroke.add(new PointF(p.x, p.y));
		strokes.add(stroke);
	}

	@Override
	public void startDrawing(PointF start, PDFPageView pageView) {
		super.startDrawing(start, pageView);
		// Drops strokes left from an earlier run before the first stroke of this one is added.
		strokes.clear();
		newStroke(start);
	}

	@Override
	public void pressed(MotionEvent ev) {
		super.pressed(ev);
		newStroke(startPoint);
	}

	@Override
	public void dragged(MotionEvent ev) {
		super.dragged(ev);
		// The list is empty only after createAnnotation has cleared it, so a drag then records no
		// point.
		if (!strokes.isEmpty())
			strokes.lastElement().add(new PointF(ev.getX(), ev.getY()));
	}

	/**
	 * The stroke ends; the annotation waits for more strokes.
	 */
	@Override
	public void released(MotionEvent ev) {
		// super.released is not called, because it would call finish() and make an annotation
		// after every stroke.
		currentPoint.set(ev.getX(), ev.getY());
		invalidate();
	}

	@Override
	public void doubleTap(MotionEvent ev) {
		stopTool();
	}

	/**
	 * Makes the annotation from the strokes so far and ends the tool; does nothing when it is not
	 * drawing.
	 */
	public void stopTool() {
		finish();
	}

	@Override
	protected AnnotationBase createAnnotation(PDFPage page) {
		MovableAnnotation annot = new MovableAnnotation("Ink");
		annot.setColor(getColor());
		annot.setBorderWidth(getLineWidth());
		GestureListImpl gestures = annot.getGestures();
		for (Vector<PointF> stroke : strokes) {
			// A stroke of one point (a tap) gives no line, so it is skipped.
			if (stroke.size() < 2)
				continue;
			Vector<PointF> points = stroke.size() >= 4 ? Utils.smoothCurve(stroke) : stroke;
			Vector<PointF> inPage = new Vector<PointF>();
			for (PointF p : points)
				inPage.add(toPage(p));
			gestures.addGestureVertices(new VertexList(inPage));
		}
		strokes.clear();
		// Null when no stroke had two points; finish() then adds nothing and the tool stays on.
		if (gestures.getGestureCount() == 0)
			return null;
		annot.revalidateRectangle();
		return annot;
	}

	@Override
	protected void drawPreview(Canvas canvas) {
		paint.setColor(getColor());
		// The line width is in page units; at scale 1.5, a width of 2 draws 3 pixels, the same as
		// the annotation will look.
		paint.setStrokeWidth(getLineWidth() * pageView.getViewer().getCurrentScale());
		for (Vector<PointF> stroke : strokes) {
			Path path = new Path();
			// Each stroke has at least one point, because newStroke always adds the first.
			path.moveTo(stroke.get(0).x, stroke.get(0).y);
			for (int i = 1; i < stroke.size(); i++)
				path.lineTo(stroke.get(i).x, stroke.get(i).y);
			canvas.drawPath(path, paint);
		}
	}
}
