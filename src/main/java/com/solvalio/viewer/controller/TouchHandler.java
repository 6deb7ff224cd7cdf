/*
 * Routes touches on the viewer's views to annotation drawing tools, annotation components, pinch
 * zoom and horizontal swipes, then passes every event to a GestureDetector for taps, double taps
 * and long presses. onTouch dispatches each action to actionDown, actionMove, actionPointerDown or
 * actionUp. These share state: m_LastTouchedView, picked on the down event, decides what later
 * taps, long presses and releases act on, and m_Mode moves to ZOOM when a pinch starts and to
 * IGNORE when it ends. A pinch is recorded in startZoom as a midpoint and start distance, scaled
 * live through the content view by moveZoom, and committed by finishZoom, which clamps the zoom
 * and scrolls so the midpoint stays under the fingers. dontIntercept tells parent views when to
 * leave events to this handler.
 */
package com.solvalio.viewer.controller;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.formfields.FormComponent;
import com.solvalio.viewer.cache.PointerInfo;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.link.ActionAnnotComponent;

import java.util.Vector;

public class TouchHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
	/**
	 * Horizontal travel in pixels that a swipe must exceed, measured in actionUp.
	 */
	static final int MIN_DISTANCE = 100;
	protected static final int NORMAL = 0;
	protected static final int ZOOM = 1;
	/**
	 * Set when a pinch ends so the remaining moves are not scrolled by the content view; only
	 * actionDown's layout and page view branches return the mode to NORMAL.
	 */
	protected static final int IGNORE = 2;

	protected boolean m_IsTwoFingerTap;
	protected float m_StartDistance;

	View mView;
	protected View m_LastTouchedView = null;
	protected boolean m_DontShowHideToolbar = false;
	/**
	 * Set when the touched annotation differs from the selected one; the first move clears the
	 * selection and actionUp drops the flag, so a tap without movement keeps the selection.
	 */
	private boolean clearSelectionPending = false;

	/**
	 * While non-null, touches draw an annotation instead of selecting, swiping or starting a
	 * pinch.
	 */
	private AnnotDrawingTool drawingTool = null;
	protected int m_Mode = NORMAL;
	protected PointF m_MidP = new PointF();
	protected PointF m_ScreenP = new PointF();
	protected View m_ZoomView = null;
	protected PdfViewController m_Handler;
	protected GestureDetector m_GestureScanner;

	private float swipeStartX = 0;

	private boolean swiping = false;
	private boolean active = true;

	public TouchHandler(PdfViewController handler) {
		m_Handler = handler;
		// Events reach the detector only from onTouch, and double taps are routed to the same
		// object.
		m_GestureScanner = new GestureDetector(this);
		m_GestureScanner.setOnDoubleTapListener(this);
	}

	/**
	 * Branch order matters: a drawing tool already bound to a page comes first, then an unstarted
	 * tool, then plain layouts, then page views with their annotation hit tests.
	 */
	protected void actionDown(View v, MotionEvent ev) {
		mView = v;
		if (drawingTool != null && drawingTool.getPageView() != null) {
			if (v instanceof PDFPageView) {
				// Touching a different page while an ink tool is bound to another page ends that
				// ink stroke instead of extending it.
				if (drawingTool instanceof InkDrawingTool && drawingTool.getPageView() != v) {
					((InkDrawingTool) drawingTool).stopTool();
				} else {
					drawingTool.pressed(ev);
					m_LastTouchedView = drawingTool;
				}
			} else {
				// Finish the ink annotation because the event is happening outside its view
				if (drawingTool instanceof InkDrawingTool) {
					((InkDrawingTool) drawingTool).stopTool();
				}
			}
		} else if (drawingTool != null && v instanceof PDFPageView) {
			// Clear the annotation selection before drawing starts
			m_Handler.getViewerView().clearAnnotationSelection();
			// The tool is started at the touch point, added to the scroll view as a view, and the
			// next tap is kept from toggling the toolbar.
			drawingTool.startDrawing(new PointF(ev.getX(), ev.getY()), (PDFPageView) v);
			m_Handler.getScrollView().addView(drawingTool);
			m_DontShowHideToolbar = true;
			this.m_LastTouchedView = null;
		} else if (v instanceof FrameLayout || v instanceof LinearLayout || v instanceof RelativeLayout) {
			m_LastTouchedView = v;
			m_Mode = NORMAL;
		} else if (v instanceof PDFPageView) {
			m_DontShowHideToolbar = false;
			m_Mode = NORMAL;
			m_LastTouchedView = null;

			// A selected component under the finger takes priority over annotations drawn on the
			// page.
			AnnotComponent touchedComponent = annotCompAtLocation((PDFPageView) v, ev.getX(), ev.getY());
			if (touchedComponent != null) {
				m_LastTouchedView = touchedComponent;
			}

			if (m_LastTouchedView == null) {
				m_LastTouchedView = v;
				Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), ev.getX(), ev.getY());
				if (annot == null) {
					// The result of clearing the selection decides whether the following single
					// tap toggles the toolbar.
					m_DontShowHideToolbar = m_Handler.getViewerView().clearAnnotationSelection();
				} else {
					Vector<AnnotationBase> vAnnots = m_Handler.getViewerView().getSelectedAnnotation();

					if (vAnnots.size() > 0 && vAnnots.get(0) != annot) {
						clearSelectionPending = true;
					}
				}
			}
			// Movable components receive the press for dragging; any other touch starts tracking a
			// possible swipe from this x.
			if (m_LastTouchedView instanceof AnnotComponentMovable) {
				((AnnotComponentMovable) m_LastTouchedView).pressed(ev);
			} else {
				swiping = true;
				swipeStartX = ev.getX();
			}
		}
	}

	/**
	 * Handled in this order: active drawing tool, first selected component, then pinch zoom; the
	 * result is not used by onTouch.
	 */
	protected boolean actionMove(View v, MotionEvent ev) {
		boolean bConsumed = false;

		// Moving the m_LastTouchedView even though a different annotation is selected.
		if (clearSelectionPending) {
			m_Handler.getViewerView().clearAnnotationSelection();
			clearSelectionPending = false;
		}

		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.dragged(ev);
			bConsumed = true;
		} else if (m_Handler.getScrollHandler().getSelectedComponents().size() > 0) {
			// The first selected component takes the drag; true is returned even when it is not
			// movable.
			AnnotComponent hc = m_Handler.getScrollHandler().getSelectedComponents().get(0);
			if (hc instanceof AnnotComponentMovable) {
				((AnnotComponentMovable) hc).dragged(ev);
			}
			bConsumed = true;
		} else if (m_Mode == ZOOM) {
			moveZoom(ev);
			bConsumed = true;
		}
		return bConsumed;
	}

	protected void actionPointerDown(View v, MotionEvent ev) {
		// No pinch starts while a drawing tool is set, and only page views, LinearLayout and
		// FrameLayout can start one.
		if (drawingTool == null && (v instanceof PDFPageView || v instanceof LinearLayout || v instanceof FrameLayout)) {
			startZoom(v, ev);
		}
	}

	/**
	 * Runs for ACTION_POINTER_UP as well, so lifting one of two fingers already ends the zoom and
	 * the swipe.
	 */
	protected void actionUp(MotionEvent ev) {
		clearSelectionPending = false;
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.released(ev);
		}

		if (m_LastTouchedView instanceof AnnotComponentMovable) {
			((AnnotComponentMovable) m_LastTouchedView).released(ev);
		}

		if (m_Mode == ZOOM) {
			finishZoom();
		}

		if (swiping) {
			// dX is start minus end: from 400 to 250 gives 150, above 100, so a right-to-left
			// swipe; from 400 to 550 gives -150, a left-to-right swipe; exactly 100 does nothing.
			float dX = swipeStartX - ev.getX();
			if (Math.abs(dX) > MIN_DISTANCE) {
				if (dX < 0) {
					m_Handler.getViewerView().onLeftToRightSwipe();
				}
				if (dX > 0) {
					m_Handler.getViewerView().onRightToLeftSwipe();
				}
			}
		}
		swiping = false;
	}

	/**
	 * The touch point is scaled by the inverse zoom and converted to page space for the annotation
	 * hit test; a PDFException is shown and null is returned.
	 */
	protected Annotation annotAtLocation(PDFPage pg, float x, float y) {
		float fInvZoom = m_Handler.getInverseZoom();
		PointF pt = new PointF(fInvZoom * x, fInvZoom * y);
		Annotation annot = null;

		try {
			PointF ptInPage = pg.convPoint(pt.x, pt.y);
			annot = pg.intersectsAnnot(ptInPage.x, ptInPage.y);
			if (annot != null) {
				return annot;
			}

			// Widget annotations are tested again with a wider hit area: each rectangle is passed
			// to inflateMappedRect with margin 5 and then tested against the raw, unscaled x and
			// y.
			for (Annotation a : pg.getAnnotations()) {
				if (a instanceof WidgetAnnotation) {
					RectF rf = new RectF(a.getRectangle());
					Utils.inflateMappedRect(rf, pg, m_Handler.getViewerView(), 5);
					if (rf.contains(x, y)) {
						return a;
					}
				}
			}
		} catch (PDFException e) {
			Utils.showError(m_Handler.getActivity(), e);
		}
		return annot;
	}

	/**
	 * Only the first selected component is tested, with coordinates truncated to int. x is moved by
	 * the page's left edge, as the screen location is.
	 */
	protected AnnotComponent annotCompAtLocation(PDFPageView pv, float x, float y) {
		if (m_Handler.getScrollHandler().getSelectedComponents().size() > 0) {
			AnnotComponent hc = m_Handler.getScrollHandler().getSelectedComponents().get(0);

			if (hc.getPageView() == pv && hc.getScreenLocation().contains((int) x + pv.getLeft(), (int) y)) {
				return hc;
			}
		}

		return null;
	}

	public void clearDrawingTool() {
		if (drawingTool instanceof InkDrawingTool) {
			((InkDrawingTool) drawingTool).stopTool();
		}
		drawingTool = null;
	}

	/**
	 * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
	 */
	protected float distance(PointerInfo pi) {
		float x = pi.getX(0) - pi.getX(1);
		float y = pi.getY(0) - pi.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * True for every event while a drawing tool is set, and for moves while a movable component is
	 * selected or a pinch is active or just ended.
	 */
	public boolean dontIntercept(MotionEvent ev, View v) {
		return drawingTool != null
				|| (ev.getAction() == MotionEvent.ACTION_MOVE
						&& (		// If an annotation is selected.
								(m_Handler.getScrollHandler().getSelectedComponents().size() > 0 && m_Handler.getScrollHandler().getSelectedComponents().get(0) instanceof AnnotComponentMovable)
								|| m_Mode == ZOOM || m_Mode == IGNORE));
	}

	/**
	 * Mode becomes IGNORE first so later moves of this gesture neither zoom nor scroll the
	 * content.
	 */
	protected void finishZoom() {
		m_Mode = IGNORE;
		m_Handler.getContentView().stopZooming();
		float s = m_Handler.getContentView().getZoomingScale();
		float z = m_Handler.getZoom() * s;
		if (z < m_Handler.getPageManager().getMinZoom()) {
			z = m_Handler.getPageManager().getMinZoom();
		}
		// A max zoom of -1 means no upper limit; for example zoom 1.0, scale 3.0 and max 2.0 give
		// z 2.0 and s 2.0. Below the minimum only z is raised.
		if (m_Handler.getPageManager().getMaxZoom() != -1 && z > m_Handler.getPageManager().getMaxZoom()) {
			z = m_Handler.getPageManager().getMaxZoom();
			s = z / m_Handler.getZoom();
		}
		// A scale of exactly 1 means the fingers ended where they began, so zoom and scroll are
		// left alone.
		if (s != 1f) {
			m_Handler.setZoomAndScroll(z, null);
			m_Handler.getContentView().validate();
			// The midpoint's new position inside the zoomed view minus its old screen position
			// keeps it under the fingers; midpoint x 100, s 2, both lefts 0 and screen x 80 give
			// scrollX 120.
			int scrollX = Math.round(-m_Handler.getScrollView().getLeft() + m_ZoomView.getLeft() + s * m_MidP.x - m_ScreenP.x);
			float top = -m_Handler.getScrollView().getTop() + m_ZoomView.getTop();
			int scrollY = Math.round(top + s * m_MidP.y - m_ScreenP.y);
			m_Handler.getContentView().scrollTo(scrollX, scrollY);
		}
		m_ZoomView = null;
	}

	public View getLastTouchedView() {
		return m_LastTouchedView;
	}

	public boolean isActive() {
		return active;
	}

	protected void moveZoom(MotionEvent ev) {
		PointerInfo pi = PointerInfo.create(ev);
		float d = distance(pi);
		// Pointers 10 pixels apart or closer are ignored; otherwise 300 pixels against a start of
		// 150 sets the scale to 2.0.
		if (d > 10) {
			zoomTo(d / m_StartDistance);
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (drawingTool != null) {
			drawingTool.doubleTap(e);
		} else if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).doubleTap(e);
		} else if (m_LastTouchedView instanceof LinearLayout || m_LastTouchedView instanceof PDFPageView) {

			// Converts the tap into coordinates of the visible content area by adding the view's
			// position and removing the current scroll.
			float x = m_LastTouchedView.getLeft() + e.getX() - m_Handler.getContentView().getScrollX();
			float y = m_LastTouchedView.getTop() + e.getY() - m_Handler.getContentView().getScrollY();

			zoom(new PointF(x, y));
		}

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// While drawing, long presses are ignored; hideable components open a context dialog, and
		// an annotation on a page is selected first.
		if (drawingTool == null) {
			if (m_LastTouchedView instanceof AnnotComponentHideable) {
				Dialog dlg = ((QPDFNotesView) m_Handler.getViewerView()).initAnnotContextDialog((AnnotComponent) m_LastTouchedView);
				if (dlg != null) {
					dlg.show();
				}
			} else if (m_LastTouchedView instanceof PDFPageView) {
				Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());
				if (annot != null) {
					m_LastTouchedView = m_Handler.getViewerView().selectAnnotation((AnnotationBase) annot, ((PDFPageView) m_LastTouchedView).getPage().getPageIndex());
					// Form and action components act as on a single tap; other components get a
					// press so they can be dragged.
					if (m_LastTouchedView instanceof FormComponent || m_LastTouchedView instanceof ActionAnnotComponent) {
						// These components run single tap on touch and hold.
						((AnnotComponent) m_LastTouchedView).singleTap(e);
					} else if (m_LastTouchedView instanceof AnnotComponent) {
						((AnnotComponent) m_LastTouchedView).pressed(e);
					}
				}
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Component taps and annotation selection both mark the tap as handled, which keeps the
		// toolbar in place.
		if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).singleTap(e);
			m_DontShowHideToolbar = true;
		} else if (m_LastTouchedView instanceof PDFPageView) {
			Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null) {
				selectAnnot(annot, e);
			}
		}
		if (!m_DontShowHideToolbar) {
			showHide();
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		boolean bConsumed = true;

		if (active) {
			// ACTION_MASK removes the pointer index bits, so a down or up of any finger matches
			// the pointer cases.
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				actionDown(view, ev);
				m_IsTwoFingerTap = ev.getPointerCount() > 1;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				actionUp(ev);
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				actionPointerDown(view, ev);
				m_IsTwoFingerTap = ev.getPointerCount() > 1;
				break;

			case MotionEvent.ACTION_MOVE:
				actionMove(view, ev);
				break;
			}

			// The content view scrolls itself only for touches on the root layout while no pinch
			// is active.
			if (view == m_Handler.getRootLayout() && m_Mode == NORMAL) {
				m_Handler.getContentView().handleOnTouchEvent(ev);
			}

			// When inactive nothing is handled and true is still returned, consuming the event.
			bConsumed = m_GestureScanner.onTouchEvent(ev);
		}

		return bConsumed;
	}

	protected void selectAnnot(Annotation annot, MotionEvent e) {
		// The component returned by the selection replaces the page view, so later moves and
		// releases go to it.
		m_LastTouchedView = m_Handler.getViewerView().selectAnnotation((AnnotationBase) annot, ((PDFPageView) m_LastTouchedView).getPage().getPageIndex());
		// Components marked to tap on select act on the first tap instead of needing a second.
		if (m_LastTouchedView instanceof AnnotComponent && ((AnnotComponent) m_LastTouchedView).isTapOnSelect()) {
			((AnnotComponent) m_LastTouchedView).singleTap(e);
		}
		m_DontShowHideToolbar = true;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDrawingTool(AnnotDrawingTool dt) {
		drawingTool = dt;
	}

	protected void showHide() {
		m_Handler.getViewerView().showHideToolbar();
	}

	protected void startZoom(View v, MotionEvent ev) {
		// Any selection is cleared so a selected annotation is not dragged during the pinch.
		m_Handler.getViewerView().clearAnnotationSelection();

		float x0, x1, y0, y1;
		PointerInfo pi = PointerInfo.create(ev);
		m_StartDistance = distance(pi);
		// Fingers 10 pixels apart or closer do not start a zoom, and m_Mode stays unchanged.
		if (m_StartDistance > 10f) {
			m_Mode = ZOOM;
			x1 = pi.getX(1);
			x0 = pi.getX(0);
			y1 = pi.getY(1);
			y0 = pi.getY(0);

			m_ZoomView = v;

			// Below fit-width zoom, zoom around the horizontal center of the scroll view.
			if (m_Handler.getZoom() < m_Handler.getFitWidthZoom()) {
				// Below fit-width zoom the midpoint's x is the scroll view's horizontal center
				// rather than between the fingers.
				x0 = x1 = m_Handler.getScrollView().getWidth() / 2;
				if (m_LastTouchedView == m_Handler.getRootLayout()) {

					// On the root layout, the first page view whose bottom lies below the touch in
					// content coordinates becomes the zoomed view, and the y values are made
					// relative to its top.
					for (int i = 0; i < m_Handler.getPageManager().getPageViewCount(); i++) {
						float contentY = m_Handler.getContentView().getScrollY() + y0;
						PDFPageView pv = m_Handler.getPageManager().getPageView(i);
						if (pv.getBottom() > contentY) {
							m_ZoomView = pv;
							break;
						}
					}
					y0 = m_Handler.getContentView().getScrollY() + y0 - m_ZoomView.getTop();
					y1 = m_Handler.getContentView().getScrollY() + y1 - m_ZoomView.getTop();
				}
			}

			m_MidP.x = ((x0 + x1) / 2);
			m_MidP.y = ((y0 + y1) / 2);
			m_StartDistance = distance(pi);

			// m_ScreenP is the midpoint in screen coordinates; finishZoom subtracts it so the
			// point that was under the fingers stays there.
			m_ScreenP.x = m_MidP.x + v.getLeft() - m_Handler.getContentView().getScrollX();
			m_ScreenP.y = m_MidP.y + m_ZoomView.getTop() - m_Handler.getContentView().getScrollY();

			m_Handler.getContentView().startZooming(m_ScreenP.x, m_ScreenP.y);
			// The scale starts at 1 so each later zoomTo ratio is measured against the pinch's
			// start distance.
			m_Handler.getContentView().setZoomingScale(1f);
		}
	}

	protected void zoom(PointF pt) {
		m_Handler.toggleZoom(pt);
	}

	protected void zoomTo(float scale) {
		m_Handler.getContentView().setZoomingScale(scale);
	}
}
