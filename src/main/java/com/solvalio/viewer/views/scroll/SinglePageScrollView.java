/*
 * Zoom scroll view that shows one page at a time out of mPageViews. scrollToPage replaces the
 * single child with the chosen page. getViewAt returns the page at mCurrentPageIndex whatever
 * point is touched, and startZooming does nothing.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class SinglePageScrollView extends ZoomScrollView {
	
	
	/**
	 * Every constructor creates this list; the index starts at 0.
	 */
	public Vector<PDFPageView> mPageViews;
	public int mCurrentPageIndex;
	
	public SinglePageScrollView(Context context) {
		super(context);
		mPageViews = new Vector<PDFPageView>();
		mCurrentPageIndex = 0;
	}

	public SinglePageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPageViews = new Vector<PDFPageView>();
	}

	public SinglePageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPageViews = new Vector<PDFPageView>();
	}

	@Override
	protected View getViewAt(float x, float y) {
		return mPageViews.get(mCurrentPageIndex);
	}
	
	@Override
	public void startZooming(float zoomX, float zoomY) {
		// disabled in this scroll mode
	}
	
	/**
	 * Leaves mCurrentPageIndex unchanged, so that index must be kept in step separately for
	 * getViewAt to return the page on screen. An index outside the list throws from Vector.get.
	 */
	public void scrollToPage(int index){
		removeAllViews();
		addView(mPageViews.get(index));
	}
}
