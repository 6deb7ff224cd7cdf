package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.util.PageItem;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.scroll.SinglePageScrollView;

/**
 * Shows one page view at a time inside a SinglePageScrollView. Page numbers passed to setCurrentPage
 * are one-based, while mCurrentPageIndex is zero-based.
 */
public class SinglePageViewController extends PageManager {

	private SinglePageScrollView pageContainer;
	private int scratchPage;

	public SinglePageViewController(PdfViewController handler) {
		super(handler);
		initialize();
	}

	private void initialize()
	{
		
	}
	@Override
	public PageItem createScrollTarget(float currentZoom) {
		
		return null;
	}

	@Override
	protected void onPageChanged(int page) {
		
		
	}

	@Override
	public void scrollToPage(int pageNum, int level, int rotation) {
		
		
	}

	@Override
	public void invalidatePage(int page, RectF rect) {
		pageContainer.postInvalidate();
	}

	@Override
	public void onPageRendered(int pageIndex, RectF rect, Rect mAppRect) {
		// A rendered page becomes current; its zero-based index is shifted to a page number.
		setCurrentPage(pageIndex +1);
	}

	@Override
	public void refreshNavigation(boolean zoom) {
		
		
	}

	@Override
	public PDFPageView getPageView(int index) {
		return pageContainer.mPageViews.get(index);
	
	}

	@Override
	public void setCurrentPage(int pageToGoTo) {
		// Asking for the page already shown does nothing; otherwise (or when reset left no child)
		// the container's only child is replaced, so page 3 shows view index 2.
		if(pageToGoTo - 1 != pageContainer.mCurrentPageIndex || pageContainer.getChildCount() == 0)
		{
			pageContainer.mCurrentPageIndex = pageToGoTo - 1;
			pageContainer.removeAllViews();
			pageContainer.addView(pageContainer.mPageViews.get(pageContainer.mCurrentPageIndex));
			refreshNavigation(false);			
		}
		
	}

	@Override
	public void onPageDestroyed(int page) {
	
		
	}

	@Override
	public void reset() {
		// Leaves no views and index 0, scrolled to the origin.
		pageContainer.removeAllViews();
		pageContainer.mCurrentPageIndex = 0;
		pageContainer.mPageViews.clear();
		pageContainer.scrollTo(0,0);
	}
	

	@Override
	protected void onDocumentOpened() {
		
		
	}

	@Override
	public float getMinZoom() {
		
		// Zoom stays between half and double fit width: a fit-width zoom of 1.2 allows 0.6 to 2.4.
		return 0.5f*handler.getFitWidthZoom();
	}

	@Override
	public int getPageViewCount() {
		return pageContainer.mPageViews.size();
	}

	@Override
	public float getMaxZoom() {
		return 2.0f*handler.getFitWidthZoom();
	}

	@Override
	public void zoomChanged(float zoom)
	{
		// Only the page currently shown is told about the new zoom.
		pageContainer.mPageViews.get(pageContainer.mCurrentPageIndex).zoomChanged(zoom);
	}
}
