/*
 * Base class for scroll views that can zoom. It holds the zoom state that subclasses read while
 * drawing, allows or blocks scrolling through its flag, the viewer's touch handler and the
 * subclass's getViewAt, and clamps scrollTo to the child's size. setViewer has to be called before
 * any scroll with a child, swipe check, or touch check with an event, because those calls go
 * through m_Viewer. After each scroll that moves the offset, it tells the page manager whether the
 * scroll came from scrollToOnZoom. Every call that finds a child also asks every annotation
 * component to lay out again.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.controller.PdfViewController;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class ZoomScrollView extends PagedScrollView {
	protected Bitmap m_ZoomBitmap = null;
	protected boolean m_Zooming = false;
	protected Matrix m_ZoomMatrix = new Matrix();
	protected float m_ZoomingScale, m_ZoomX, m_ZoomY;
	
	protected PdfViewController m_Viewer;
	
	/**
	 * Set through setCanScroll; when false it blocks scrolling before the touch handler is even
	 * consulted.
	 */
	private boolean canScroll = true;
	
	/**
	 * This flag will be true while we try to scroll during
	 * zooming events. It is passed on to the page manager.
	 */
	private boolean scrollingOnZoom = false;
	
	/**
	 * When false, scrollTo uses the coordinates exactly as given, even beyond the content.
	 */
	private boolean shouldClamp = true;
	
	public ZoomScrollView(Context context) {
		super(context);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);

		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);

		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	@Override
	protected boolean canScroll(MotionEvent ev) {
		// A null event skips the touch-handler check. Scrolling is allowed only when the flag is
		// set, the handler does not keep the event for the view under it, and PagedScrollView
		// agrees.
		return canScroll && (ev == null || !m_Viewer.getTouchHandler().dontIntercept(ev, getViewAt(ev.getX(), ev.getY())))? super.canScroll(ev) : false;
	}

	@Override
	protected boolean canSwipe() {
		return m_Viewer.getViewerView().canSwipe();
	}

	protected abstract View getViewAt(float x, float y);

	public void setShouldClamp(boolean b) {
		this.shouldClamp = b;
	}

	public void setCanScroll(boolean b) {
		canScroll = b;
	}

	/**
	 * Scrolls the view while it is being zoomed.
	 */
	public void scrollToOnZoom(int x, int y){
		// The flag is set only while the synchronous scrollTo runs, so scrolls from anywhere else
		// report false to the page manager.
		scrollingOnZoom = true;
		scrollTo(x, y);
		scrollingOnZoom = false;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
    		View child = getChildAt(0);

    		if (shouldClamp) {
	    		// Limits use the viewport without padding and the child's full size.
	    		x = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
	    		y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight());
    		}
    		
    		// The page manager hears only about real movement; a call that is clamped to the
    		// current offset does not notify it.
    		if (x != getScrollX() || y != getScrollY()) {
    			super.scrollTo(x, y);
    			
    			m_Viewer.getPageManager().scrollChanged(scrollingOnZoom);
    		}

    		// Runs even when the offset did not change, so annotation components lay out again on
    		// every call that finds a child.
    		for (AnnotComponent ti: m_Viewer.getScrollHandler().getAnnotComponents()) {
    			ti.requestLayout();
    		}
    	}
	}
	
	public void setViewer(PdfViewController viewer) {
		m_Viewer = viewer;
	}
	
	public void startZooming(float zoomX, float zoomY) {
		m_ZoomX = zoomX;
		m_ZoomY = zoomY;
		// Starts at scale 1 so nothing changes on screen until setZoomingScale supplies a real
		// factor.
		m_ZoomingScale = 1;
		
		m_Zooming = true;
	}
		
	public void stopZooming() {
		m_Zooming = false;
		m_ZoomBitmap = null;
	}
	
	public boolean isZooming() {
		return m_Zooming;
	}
	
	public float getZoomingScale() {
		return m_ZoomingScale;
	}
	
	/**
	 * invalidate makes the next draw use the new scale.
	 */
	public void setZoomingScale(float scale) {
		m_ZoomingScale = scale;

		invalidate();
	}

	public void validate() {
		// Runs measure and layout again at the current bounds, then redraws the viewer view so the
		// new layout appears.
		measure(getWidth(), getHeight());
		layout(getLeft(), getTop(), getRight(), getBottom());
		m_Viewer.getViewerView().invalidate();
	}
}
