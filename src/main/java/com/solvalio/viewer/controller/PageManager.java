/*
 * Base for page layout strategies: it holds the PdfViewController and the current page number, and
 * leaves navigation, zoom limits, rendering callbacks and page view access to subclasses. It keeps
 * the toolbar page label and currentPage in step through updatePageLabel. As a DocumentListener it
 * forwards documentOpened to the subclass hook onDocumentOpened and does nothing on documentSaved.
 */
package com.solvalio.viewer.controller;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.util.PageItem;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

public abstract class PageManager implements DocumentListener {

	protected PdfViewController handler;
	/**
	 * Written only by updatePageLabel in this class; it is 0 while no document is open.
	 */
	protected int currentPage;

	public PageManager(PdfViewController handler) {
		this.handler = handler;
	}

	public abstract PageItem createScrollTarget(float currentZoom);

	protected abstract void onPageChanged(int page);

	public abstract void scrollToPage(int pageNum, int level, int rotation);

	public abstract void invalidatePage(int page, RectF rect);

	public abstract void onPageRendered(int pageIndex, RectF rect, Rect mAppRect);

	public abstract void refreshNavigation(boolean zoom);

	/**
	 * Updates the page label in the toolbar
	 * 
	 * @param page
	 *            - Page to update the toolbar with
	 */
	public void updatePageLabel(int page) {
		// Without a document the label reads "page of 0" and currentPage is reset to 0, whatever
		// page was passed.
		if (handler.getDocument() == null) {
			handler.getToolbarHandler().getTvPages().setText(page + " " + LocalizedStrings.getString("of") + " " + 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			currentPage = 0;
		} else {
			// For example, page 3 of a 10-page document shows "3", the localized "of" word, then
			// "10", and stores 3.
			handler.getToolbarHandler().getTvPages().setText(page + " " + LocalizedStrings.getString("of") + " " + handler.getDocument().getPageCount()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			currentPage = page;
		}
	}

	public abstract PDFPageView getPageView(int index);

	public abstract void setCurrentPage(int pageToGoTo);

	public abstract void onPageDestroyed(int page);

	public abstract void reset();

	/**
	 * @return the currentPage
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	public abstract float getMinZoom();

	public abstract int getPageViewCount();

	public abstract float getMaxZoom();

	@Override
	public void documentOpened() {
		// Keeps the listener method fixed and lets each layout supply its own reaction.
		onDocumentOpened();
	}

	protected abstract void onDocumentOpened();

	/**
	 * A save needs no page layout change here; subclasses may override.
	 */
	@Override
	public void documentSaved(String path) {
	}
}
