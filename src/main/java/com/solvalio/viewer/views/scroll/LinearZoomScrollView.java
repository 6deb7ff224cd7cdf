/*
 * Zoom scroll view whose single child is a LinearLayout of stacked pages. While a zoom is in
 * progress, draw scales the whole canvas around the zoom point instead of laying out again.
 * getViewAt maps a touch point to the page beneath it.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.viewer.controller.PdfViewController;

public class LinearZoomScrollView extends ZoomScrollView {
	public LinearZoomScrollView(Context context) {
		super(context);
	}

	public LinearZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	public void setViewer(PdfViewController viewer) {
		super.setViewer(viewer);
	}

		
	@Override
	public void draw(Canvas canvas) {
		if (m_Zooming) {
			m_ZoomMatrix.reset();
			// Chosen so the zoom point stays fixed on screen. With scale 2, zoomX 100, scroll 0
			// and clip left 0, translationX is 100 minus 200, which is -100, and x 100 maps to 2
			// times 100 minus 100, which is 100 again.
			float translationX = -getScrollX() * m_ZoomingScale + m_ZoomX - (m_ZoomingScale * m_ZoomX) + canvas.getClipBounds().left;
			float translationY = -getScrollY() * m_ZoomingScale + m_ZoomY - (m_ZoomingScale * m_ZoomY) + canvas.getClipBounds().top;
			m_ZoomMatrix.preTranslate(translationX, translationY);
			// preScale after preTranslate applies the scale to content first and the translation
			// second.
			m_ZoomMatrix.preScale(m_ZoomingScale, m_ZoomingScale);
			canvas.concat(m_ZoomMatrix);
			super.draw(canvas);
		} else {
			super.draw(canvas);
		}
	}
	
	/**
	 * Clears the zooming flag so draw goes back to the plain path.
	 */
	@Override
	public void stopZooming() {
		m_Zooming = false;
		m_ZoomBitmap = null;
	}
	
	@Override
	protected View getViewAt(float x, float y) {
		// Assumes the only child is the LinearLayout of pages; any other child type makes the cast
		// throw.
		LinearLayout l = (LinearLayout) getChildAt(0);
		Rect childRect = new Rect();
		for (int i=0; i <l.getChildCount(); i++) {
			l.getChildAt(i).getHitRect(childRect);
			// x and y are on this view; the pages lie in the scrolled content.
			if (childRect.contains((int) x + getScrollX() - l.getLeft(), (int) y + getScrollY() - l.getTop())) {
				return l.getChildAt(i);
			}
		}
		// Returns null when the point falls outside every page, for example in a gap between
		// pages.
		return null;
	}

}
