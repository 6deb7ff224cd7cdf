package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.PageItem;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.scroll.ZoomScrollView;

import java.util.Vector;

/**
 * The page layout of the viewer, in viewing and in notes mode: every page of the document as a
 * PDFPageView in one vertical column, scrolled continuously. Page numbers passed in are one-based.
 */
public class NotesPageManager extends PageManager {
	private final Vector<PDFPageView> pageViews = new Vector<PDFPageView>();

	public NotesPageManager(PdfViewController handler) {
		super(handler);
	}

	private LinearLayout container() {
		return handler.getPageContainer();
	}

	private ZoomScrollView content() {
		return handler.getContentView();
	}

	@Override
	public PageItem createScrollTarget(float currentZoom) {
		// currentPage is one-based and the target takes it minus one. With no page (0) it stays 0,
		// not -1.
		return new PageItem(Math.max(0, currentPage - 1), 0, 0, currentZoom);
	}

	@Override
	protected void onPageChanged(int page) {
		updatePageLabel(page);
	}

	@Override
	public void scrollToPage(int pageNum, int level, int rotation) {
		goToPage(pageNum);
	}

	/**
	 * The rectangle is in the page's display points.
	 */
	@Override
	public void invalidatePage(int page, RectF rect) {
		// Here page is a zero-based index, unlike the one-based page numbers elsewhere in this
		// class.
		if (page < 0 || page >= pageViews.size())
			return;
		RectF r = new RectF(rect);
		float zoom = handler.getZoom();
		// Display points to pixels: (10, 10, 20, 20) at zoom 1.5 becomes (15, 15, 30, 30).
		r.set(r.left * zoom, r.top * zoom, r.right * zoom, r.bottom * zoom);
		Rect dirty = new Rect();
		r.roundOut(dirty);
		// Rounding out plus a 2-pixel margin keeps the edge pixels of the drawing inside the
		// redrawn area.
		dirty.inset(-2, -2);
		pageViews.get(page).invalidate(dirty);
	}

	@Override
	public void onPageRendered(int pageIndex, RectF rect, Rect mAppRect) {
		// postInvalidate works from any thread, unlike invalidate.
		if (pageIndex >= 0 && pageIndex < pageViews.size())
			pageViews.get(pageIndex).postInvalidate();
	}

	@Override
	public void refreshNavigation(boolean zoom) {
		updatePageLabel(currentPage);
	}

	@Override
	public PDFPageView getPageView(int index) {
		return pageViews.get(index);
	}

	@Override
	public void setCurrentPage(int pageToGoTo) {
		// A page of 0 or below, or no open document, only resets the label.
		if (pageToGoTo <= 0 || handler.getDocument() == null)
			updatePageLabel(0);
		else
			goToPage(pageToGoTo);
	}

	@Override
	public void onPageDestroyed(int page) {
		// After a removal, the current page is clamped to the new page count.
		if (currentPage > pageViews.size())
			currentPage = pageViews.size();
		refreshNavigation(false);
	}

	@Override
	public void reset() {
		// The container's views and pageViews are cleared together, so indices in the two stay
		// aligned.
		container().removeAllViews();
		pageViews.clear();
		currentPage = 0;
		content().scrollTo(0, 0);
	}

	@Override
	public float getMinZoom() {
		// The zoom range is 0.5 to 4 times fit-width: a fit-width of 1.2 gives 0.6 to 4.8.
		return 0.5f * handler.getFitWidthZoom();
	}

	@Override
	public int getPageViewCount() {
		return pageViews.size();
	}

	@Override
	public float getMaxZoom() {
		return 4.0f * handler.getFitWidthZoom();
	}

	@Override
	protected void onDocumentOpened() {
		// Clearing first means a reopened document starts from an empty column.
		reset();
		PDFDocument doc = handler.getDocument();
		if (doc == null)
			return;
		for (int i = 0; i < doc.getPageCount(); i++)
			addPageView(i);
		// Layout runs before the label is set, so page positions are known when scrolling starts.
		layoutNow();
		updatePageLabel(1);
	}

	@Override
	public void zoomChanged(float zoom) {
		for (PDFPageView v : pageViews)
			v.zoomChanged(zoom);
		layoutNow();
	}

	/**
	 * Lays the pages out at once, so that page positions are right before the next layout pass.
	 */
	private void layoutNow() {
		if (!pageViews.isEmpty())
			content().validate();
	}

	public void refreshPageViews() {
		for (PDFPageView v : pageViews)
			v.zoomChanged(handler.getZoom());
		layoutNow();
		refreshNavigation(false);
	}

	/**
	 * Adds the view of the page with this index at its place in the column.
	 */
	public void addPageView(int pageIndex) {
		PDFPageView view = new PDFPageView(handler, handler.getDocument().getPage(pageIndex));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = PdfViewController.pageGap;
		view.setLayoutParams(lp);
		// The same index in pageViews and the container keeps child i of the container as
		// pageViews.get(i). pageIndex must be 0 to the current count.
		pageViews.add(pageIndex, view);
		container().addView(view, pageIndex);
	}

	public void removePage(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= pageViews.size())
			return;
		container().removeView(pageViews.remove(pageIndex));
		// Runs after the removal, so the clamp sees the new count.
		onPageDestroyed(pageIndex);
	}

	/**
	 * Scrolls so that the top of the page is at the top of the viewer; the horizontal position
	 * stays.
	 */
	public void goToPage(int pageNumber) {
		scrollToPoint(pageNumber, 0, 0, true);
	}

	/**
	 * Scrolls so that the point (x, y), in the page's display points, is at the top left of the
	 * viewer.
	 */
	public void goToLocation(int pageNumber, int x, int y) {
		scrollToPoint(pageNumber, x, y, false);
	}

	private void scrollToPoint(int pageNumber, int x, int y, boolean keepX) {
		if (pageViews.isEmpty())
			return;
		// Clamped to 1..count: 0 goes to page 1, and 99 in a 10-page document goes to page 10.
		int page = Math.max(1, Math.min(pageNumber, pageViews.size()));
		PDFPageView view = pageViews.get(page - 1);
		float zoom = handler.getZoom();
		// A page's position in the content is its own position plus the container's, and x and y
		// are scaled by the zoom.
		int left = keepX ? content().getScrollX() : Math.round(view.getLeft() + container().getLeft() + x * zoom);
		content().scrollTo(left, Math.round(view.getTop() + container().getTop() + y * zoom));
		updatePageLabel(page);
		// Every page is redrawn because which tiles are visible depends on the scroll position.
		for (PDFPageView v : pageViews)
			v.invalidate();
	}

	/**
	 * Updates the page label from the page at the middle of the viewer, and redraws the pages,
	 * whose visible tiles change with the position.
	 */
	public void scrollChanged(boolean scrollingOnZoom) {
		if (pageViews.isEmpty())
			return;
		// The middle of the viewport, in container coordinates.
		int middle = content().getScrollY() + content().getHeight() / 2 - container().getTop();
		// When the middle is below every page's bottom, the last page counts.
		int page = pageViews.size();
		for (int i = 0; i < pageViews.size(); i++) {
			// The first page whose bottom is below the middle wins. A middle in the gap after page
			// i counts as page i + 1.
			if (middle < pageViews.get(i).getBottom()) {
				page = i + 1;
				break;
			}
		}
		if (page != currentPage)
			onPageChanged(page);
		for (PDFPageView v : pageViews)
			v.invalidate();
	}

	/**
	 * Scrolls an area of a page, in display points, into view when it is not, keeping it out of
	 * the obscured rectangle (in the viewer's coordinates).
	 */
	public void scrollToArea(int pageIndex, RectF area, Rect obscured) {
		if (pageIndex < 0 || pageIndex >= pageViews.size())
			return;
		PDFPageView view = pageViews.get(pageIndex);
		float zoom = handler.getZoom();
		RectF r = new RectF(area.left * zoom, area.top * zoom, area.right * zoom, area.bottom * zoom);
		// The area in pixels is moved into the content view's coordinates.
		r.offset(view.getLeft() + container().getLeft(), view.getTop() + container().getTop());

		ZoomScrollView content = content();
		View wrapper = handler.getScrollView();
		int top = 0, bottom = content.getHeight();
		if (obscured != null && !obscured.isEmpty()) {
			Rect o = new Rect(obscured);
			// Shifting by the wrapper's position brings the obscured rectangle into the content
			// view's frame.
			o.offset(-wrapper.getLeft(), -wrapper.getTop());
			// An obscured rectangle starting below the middle cuts the free band from below;
			// otherwise it cuts it from above.
			if (o.top > bottom / 2)
				bottom = Math.max(top, Math.min(bottom, o.top));
			else
				top = Math.min(bottom, Math.max(top, o.bottom));
		}
		int sx = content.getScrollX(), sy = content.getScrollY();
		// An area already inside the free band and the viewport's width does not scroll.
		boolean inside = r.top >= sy + top && r.bottom <= sy + bottom && r.left >= sx && r.right <= sx + content.getWidth();
		if (!inside) {
			// The horizontal scroll stays when the area fits across; otherwise the area is
			// centered.
			int x = r.left >= sx && r.right <= sx + content.getWidth() ? sx : Math.round(r.centerX() - content.getWidth() / 2f);
			// The area's vertical center goes to the center of the free band.
			content.scrollTo(x, Math.round(r.centerY() - (top + bottom) / 2f));
		}
		int page = pageIndex + 1;
		if (page != currentPage)
			updatePageLabel(page);
	}
}
