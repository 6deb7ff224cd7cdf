package com.solvalio.notes.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.LineAnnotation;
import com.solvalio.android.pdf.annotations.widget.MovableAnnotation;
import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.android.pdf.annotations.widget.PolygonCloudAnnotation;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A selected annotation that can be dragged to another place, or, when it is a rectangle, resized
 * by one of its corner handles. The change is shown live and written to the annotation when the finger lifts.
 */
public class AnnotComponentMovable extends AnnotComponentHideable {
	/**
	 * Kept apart from the corner indices 0 to 3, so mode holds one value for every state.
	 */
	private static final int NONE = -1, MOVE = 4;

	/** MOVE, a corner (0 top left, 1 top right, 2 bottom right, 3 bottom left), or NONE. */
	private int mode = NONE;
	/**
	 * The press point and the offset from it, in page view pixels.
	 */
	private float startX, startY, dx, dy;
	private final Paint handlePaint = new Paint();

	public AnnotComponentMovable(AnnotationBase annot, PDFPageView pageView) {
		super(annot, pageView);
		handlePaint.setColor(Color.BLUE);
		handlePaint.setStyle(Paint.Style.FILL);
	}

	/** The annotation's rectangle in page view pixels, before any change. */
	private RectF originalRect() {
		// A copy, so the conversion leaves the annotation's own rectangle as it is.
		RectF r = new RectF(m_Annot.getRectangle());
		convPdfToScreen(r);
		return r;
	}

	/** The annotation's rectangle in page view pixels, with the current drag applied. */
	private RectF changedRect() {
		RectF r = originalRect();
		if (mode == MOVE) {
			r.offset(dx, dy);
		} else if (mode != NONE) {
			// A corner cannot pass the opposite edge: dragging the left edge past the right one
			// stops at right - 2 * BUFFER.
			float min = 2 * BUFFER;
			// Corners 0 and 3 move the left edge, 1 and 2 the right; 0 and 1 move the top, 2 and 3
			// the bottom.
			if (mode == 0 || mode == 3)
				r.left = Math.min(r.left + dx, r.right - min);
			else
				r.right = Math.max(r.right + dx, r.left + min);
			if (mode == 0 || mode == 1)
				r.top = Math.min(r.top + dy, r.bottom - min);
			else
				r.bottom = Math.max(r.bottom + dy, r.top + min);
		}
		return r;
	}

	@Override
	public RectF getScreenLocation() {
		RectF r = changedRect();
		// A BUFFER margin on every side for the frame and handles, then shifted by the page view's
		// left into the parent's coordinates.
		r.inset(-BUFFER, -BUFFER);
		r.offset(m_PageView.getLeft(), 0);
		return r;
	}

	private static PointF[] corners(RectF r) {
		return new PointF[] { new PointF(r.left, r.top), new PointF(r.right, r.top), new PointF(r.right, r.bottom), new PointF(r.left, r.bottom) };
	}

	/**
	 * Starts a move, or a resize when the press is on a corner handle. Event coordinates are
	 * those of the page view.
	 */
	@Override
	public void pressed(MotionEvent ev) {
		startX = ev.getX();
		startY = ev.getY();
		dx = dy = 0;
		mode = MOVE;
		// Handles answer within 3 mm whatever the screen density.
		float handle = Utils.mmToPx(3, getContext());
		PointF[] c = corners(originalRect());
		// When canResize is false no corner is tested and mode stays MOVE; otherwise the first
		// corner within reach wins.
		for (int i = 0; i < c.length && canResize(); i++) {
			if (Math.hypot(startX - c[i].x, startY - c[i].y) <= handle) {
				mode = i;
				break;
			}
		}
	}

	public void dragged(MotionEvent ev) {
		// A drag with no press first starts one at this event, so dx and dy begin at 0.
		if (mode == NONE)
			pressed(ev);
		dx = ev.getX() - startX;
		dy = ev.getY() - startY;
		// The screen location changes with the drag, so layout is asked for as well as a redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * Writes the new place or size to the annotation, in page space.
	 */
	public void released(MotionEvent ev) {
		// A release with no press before it changes nothing.
		if (mode == NONE)
			return;
		// A tap without movement writes nothing to the annotation.
		if (dx != 0 || dy != 0) {
			Matrix toPage = new Matrix();
			// The inverse of the page-to-view matrix maps the changed rectangle back to page
			// space.
			Utils.pageToView(m_PageView.getPage(), getViewer().getCurrentScale()).invert(toPage);
			RectF r = changedRect();
			toPage.mapRect(r);
			RectF old = m_Annot.getRectangle();
			if (mode == MOVE) {
				m_Annot.shiftRectangle(r.left - old.left, r.top - old.top);
			} else {
				m_Annot.setBounds(r.left, r.top, r.width(), r.height());
				m_Annot.markModified();
			}
		}
		// Reset so changedRect is the original rectangle again.
		mode = NONE;
		dx = dy = 0;
		requestLayout();
		invalidate();
		m_PageView.invalidate();
	}

	/**
	 * Annotations made of points (lines, ink, polygons) and notes, whose size is fixed, move but
	 * keep their size; the others are their rectangle.
	 */
	private boolean canResize() {
		return !(m_Annot instanceof LineAnnotation || m_Annot instanceof MovableAnnotation || m_Annot instanceof PolygonCloudAnnotation
				|| m_Annot instanceof NoteAnnotation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Matrix change = new Matrix();
		// Maps the original rectangle onto the changed one: a shift while moving, a stretch while
		// resizing, the identity with mode NONE.
		change.setRectToRect(originalRect(), changedRect(), Matrix.ScaleToFit.FILL);
		drawAnnotation(canvas, change);
		drawSelection(canvas);
	}

	/**
	 * The frame with a handle on each corner.
	 */
	@Override
	protected void drawSelection(Canvas canvas) {
		super.drawSelection(canvas);
		if (!canResize())
			return;
		// Inset by BUFFER to take off the margin getScreenLocation adds.
		RectF inner = getBounds();
		inner.inset(BUFFER, BUFFER);
		for (PointF p : corners(inner))
			canvas.drawCircle(p.x, p.y, BUFFER * 0.6f, handlePaint);
	}
}
