package com.solvalio.viewer.views.annotcomps;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The selection of one annotation, shown over its page by the ScrollViewWrapper. Its screen
 * location is in page container space on x and relative to the page top on y. The base class
 * draws a frame; subclasses edit, move or act on the annotation.
 */
public class AnnotComponent extends View {
	/** Padding in pixels around the annotation's rectangle. */
	public static final int BUFFER = 10;

	protected AnnotationBase m_Annot;
	protected PDFPageView m_PageView;

	private final Paint selectionPaint = new Paint();

	public AnnotComponent(AnnotationBase annot, PDFPageView pageView) {
		super(pageView.getContext());
		m_Annot = annot;
		m_PageView = pageView;
		setClickable(false);
		setFocusable(false);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setStrokeWidth(2);
		selectionPaint.setColor(Color.BLUE);
	}

	public AnnotationBase getAnnot() {
		return m_Annot;
	}

	public PDFPageView getPageView() {
		return m_PageView;
	}

	public QPDFViewerView getViewer() {
		return m_PageView.getViewer();
	}

	public RectF getScreenLocation() {
		RectF r = new RectF(m_Annot.getRectangle());
		convPdfToScreen(r);
		r.inset(-BUFFER, -BUFFER);
		r.offset(m_PageView.getLeft(), 0);
		return r;
	}

	/**
	 * The screen location shifted by the page top, in the page container coordinates that
	 * redrawScrollView takes.
	 */
	public Rect getDirtyRect() {
		Rect r = Utils.toRect(getScreenLocation());
		r.offset(0, m_PageView.getTop());
		return r;
	}

	/**
	 * Maps a rectangle in page space to pixels of the page view, in place.
	 */
	protected void convPdfToScreen(RectF r) {
		Utils.mapPageRect(r, m_PageView.getPage(), getViewer());
	}

	public RectF getBounds() {
		return new RectF(0, 0, getWidth(), getHeight());
	}

	protected void drawSelection(Canvas canvas) {
		RectF b = getBounds();
		b.inset(1, 1);
		canvas.drawRect(b, selectionPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		RectF r = getScreenLocation();
		setMeasuredDimension(Math.round(r.width()), Math.round(r.height()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawSelection(canvas);
	}

	public boolean isTapOnSelect() {
		return false;
	}

	public void singleTap(MotionEvent e) {
	}

	/**
	 * The event may be null when the controller opens a new component for editing.
	 */
	public void doubleTap(MotionEvent e) {
		showNote();
	}

	public void pressed(MotionEvent e) {
	}

	/**
	 * Shows the annotation's text, if it has any.
	 */
	public void showNote() {
		String contents = m_Annot.getContents();
		if (!Utils.isBlank(contents)) {
			new AlertDialog.Builder(getContext()).setMessage(contents).setPositiveButton(android.R.string.ok, null).show();
		}
	}
}
