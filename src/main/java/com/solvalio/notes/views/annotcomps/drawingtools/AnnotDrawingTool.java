package com.solvalio.notes.views.annotcomps.drawingtools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A notes-mode tool that turns touches on a page into a new annotation. While it draws, the tool
 * is a view over the pages (in the ScrollViewWrapper) showing a preview; points are kept in pixels
 * of the page view and turned into page space when the annotation is made.
 */
public abstract class AnnotDrawingTool extends View {
	/** Drags shorter than this, in pixels, make no annotation. */
	protected static final int MIN_DRAG = 4;

	/**
	 * Null between drawings; finish sets it back to null.
	 */
	protected PDFPageView pageView;
	/**
	 * Both points are in pixels of the page view.
	 */
	protected PointF startPoint = new PointF();
	protected PointF currentPoint = new PointF();
	protected final Paint paint = new Paint();

	public AnnotDrawingTool(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.RED);
	}

	/**
	 * The page view being drawn on, or null when the tool waits for a touch.
	 */
	public PDFPageView getPageView() {
		return pageView;
	}

	/**
	 * Only here is the page view set; later presses and drags stay on this page.
	 */
	public void startDrawing(PointF start, PDFPageView pageView) {
		this.pageView = pageView;
		startPoint.set(start);
		currentPoint.set(start);
		invalidate();
	}

	public void pressed(MotionEvent ev) {
		// A press resets both points, so a new drag starts from it.
		startPoint.set(ev.getX(), ev.getY());
		currentPoint.set(startPoint);
		invalidate();
	}

	public void dragged(MotionEvent ev) {
		currentPoint.set(ev.getX(), ev.getY());
		invalidate();
	}

	public void released(MotionEvent ev) {
		// In this base class a release ends the drawing at once.
		currentPoint.set(ev.getX(), ev.getY());
		finish();
	}

	public void doubleTap(MotionEvent ev) {
	}

	/**
	 * Makes the annotation from what was drawn; null when there is nothing to make.
	 */
	protected abstract AnnotationBase createAnnotation(PDFPage page) throws PDFException;

	/**
	 * Draws the preview, in pixels of the page view: by default the dragged rectangle.
	 */
	protected void drawPreview(Canvas canvas) {
		// dragRect is sorted, so a drag up or left still draws.
		canvas.drawRect(dragRect(), paint);
	}

	/**
	 * Called once the annotation is on its page.
	 */
	protected void annotationAdded(AnnotationBase annot, PDFPageView view) {
	}

	/**
	 * The zoom and page transform from page view pixels to page space.
	 */
	protected Matrix toPage() {
		Matrix m = new Matrix();
		// If the matrix cannot be inverted, m stays the identity.
		Utils.pageToView(pageView.getPage(), pageView.getViewer().getCurrentScale()).invert(m);
		return m;
	}

	protected PointF toPage(PointF p) {
		float[] pt = { p.x, p.y };
		toPage().mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/**
	 * The dragged rectangle, in pixels of the page view.
	 */
	protected RectF dragRect() {
		RectF r = new RectF(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
		// Sorted so width and height are never negative: start (50, 80) and current (10, 20) give
		// (10, 20, 50, 80).
		r.sort();
		return r;
	}

	protected RectF toPage(RectF r) {
		RectF p = new RectF(r);
		// mapRect returns the bounding box of the mapped corners.
		toPage().mapRect(p);
		return p;
	}

	/**
	 * Gives the annotation the dragged rectangle (in page space), colour and border width; null
	 * when there was no drag.
	 */
	protected AnnotationBase boxed(AnnotationBase annot, int color, float borderWidth) {
		// A short drag makes nothing, so finish adds nothing and the tool waits.
		if (!dragged())
			return null;
		RectF r = toPage(dragRect());
		annot.setBounds(r.left, r.top, r.width(), r.height());
		annot.setColor(color);
		annot.setBorderWidth(borderWidth);
		return annot;
	}

	protected boolean dragged() {
		// Either axis counts: 4 px across and 0 down is a drag, 3 by 3 px is a tap.
		return Math.abs(currentPoint.x - startPoint.x) >= MIN_DRAG || Math.abs(currentPoint.y - startPoint.y) >= MIN_DRAG;
	}

	/**
	 * Adds the annotation to the page. When one was made, the tool is done and the toolbar button
	 * is released; otherwise the tool waits for the next touch.
	 */
	protected void finish() {
		// Kept in a local, since pageView is set to null before annotationAdded runs.
		PDFPageView view = pageView;
		if (view == null)
			return;
		AnnotationBase annot = null;
		try {
			annot = createAnnotation(view.getPage());
			// A signature field's widget is on its page already.
			if (annot != null && annot.getPage() == null)
				view.getPage().addAnnotation(annot);
		} catch (PDFException e) {
			// After an error the tool still resets below.
			Utils.showError(view.getViewer().getActivity(), e);
		}
		// From here on the tool waits for a new touch.
		pageView = null;
		// The preview view leaves the view tree until the next drawing.
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		if (annot != null) {
			((QPDFNotesView) view.getViewer()).clearDrawingTool();
			annotationAdded(annot, view);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn while the tool waits for a touch.
		if (pageView == null)
			return;
		View container = (View) pageView.getParent();
		View content = pageView.getViewer().getScrollView();
		int save = canvas.save();
		// From this view's origin to the page view's: the page's place in its container plus the
		// container's place, less the scroll.
		canvas.translate(pageView.getLeft() + container.getLeft() - content.getScrollX(), pageView.getTop() + container.getTop() - content.getScrollY());
		drawPreview(canvas);
		canvas.restoreToCount(save);
	}
}
