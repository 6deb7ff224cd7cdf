package com.solvalio.viewer.cache;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.controller.PdfViewController;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;
import java.util.Vector;

/**
 * Abstract class to be used to perform any of the text search actions. Override
 * the .findOccurances method to provide specific functionality for finding
 * search results in a PDFPage.
 * 
 * 
 */
public abstract class AbstractTextSearch implements DialogInterface.OnCancelListener {
	// Text searching
	protected Vector<SearchHighlight> mSearchResults = new Vector<SearchHighlight>();

	/**
	 * Index into mSearchResults of the filled result, or -1 before any selection.
	 */
	protected int mCurrentlyHighlightedResult = -1;
	private int lastPageIndex;
	protected PdfViewController mViewer;

	protected Rect mObscuredArea;
	private String searchText;
	private PDFDocument document;

	/**
	 * Constructor.
	 * 
	 * @param viewer
	 *            the PdfViewController. Will be used to access the results from
	 *            the search when highlighting is drawn.
	 * @param queryText
	 *            the String to search for.
	 * @param direction
	 *            the SearchDirection of the search. Forward will move
	 *            highlighting to the next result and backward will move to the
	 *            previous.
	 */
	public AbstractTextSearch(PdfViewController viewer, String queryText, SearchDirection direction) {
		mViewer = viewer;
		searchText = queryText;
		this.direction = direction;
		document = mViewer.getDocument();

		mObscuredArea = new Rect();
	}

	private boolean cancelled = false;
	private SearchDirection direction;

	/**
	 * Cancels the search and prevents pages from being searched.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Clears all search results. Assumes that the layout and zoom are not
	 * modified after a search is performed.
	 */
	public void clearSearch() {
		// Also stops pending page tasks, whose onPostExecute checks cancelled before adding
		// results.
		cancelled = true;
		PDFPageView pageView = null;

		for (SearchHighlight result : mSearchResults) {
			int resultPage = result.getPageIndex();

			// Assign first by default and when we move onto next page.
			if (pageView == null || pageView.getPage().getPageIndex() != resultPage) {
				pageView = mViewer.getPageManager().getPageView(resultPage);
				pageView.getTextSearchResults().clear(); // Clear results for this page 
			}

			invalidateResultBounds(result);
		}
	}

	/**
	 * Method that returns the TextPositions of the results from a given search
	 * on a given page. Override for specific searching.
	 * 
	 * @param page
	 *            the PDFPage to search for the text.
	 * @param searchText
	 *            the String to search for.
	 * @return the TextPositions of instances where the String is found.
	 */
	protected List<? extends TextPosition> findOccurances(PDFPage page, String searchText) {
		return page.findTextOccurrences(searchText);
	}

	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * Get method for the String being searched for.
	 * 
	 * @return the String being search for.
	 */
	public String getTextSearchStr() {
		return searchText;
	}

	/**
	 * Method to initialize the search result. Override for specific language
	 * processing.
	 */
	protected SearchHighlight initTextResult(TextPosition position, int pageIndex) {
		return new SearchHighlight(position, mViewer, pageIndex);
	}

	/**
	 * Highlights the next result in the result list for a search, wrapping to
	 * the first one after the last. Will show a Toast message if there are no
	 * results or only the one already highlighted.
	 */
	public void nextResult() {
		if (mSearchResults.size() == 0)
			showNoMatchMessage();
		else if (mSearchResults.size() == 1 && mCurrentlyHighlightedResult == 0) {
			showSearchCompleteToast();
		} else {
			int boundToSelect = mCurrentlyHighlightedResult + 1;

			if (boundToSelect == mSearchResults.size())
				boundToSelect = 0;

			selectResult(mSearchResults.get(boundToSelect));
			mCurrentlyHighlightedResult = boundToSelect;
		}
	}

	/**
	 * AsyncTask to do searching of a single PDFPage. A class instance will be
	 * created for each page and executed in order.
	 * 
	 * 
	 */
	private class PageSearchTask extends AsyncTask<Void, Void, Void> {
		private int pageIndex;
		private Vector<TextPosition> results;
		private Throwable error;

		/**
		 * Constructor that takes the index of the page to search.
		 * 
		 * @param pageIndex
		 *            the zero-indexed page number to search for text.
		 */
		public PageSearchTask(int pageIndex) {
			this.pageIndex = pageIndex;
			results = new Vector<TextPosition>();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				PDFDocument doc = mViewer.getDocument();
				List<? extends TextPosition> searchResults = findOccurances(doc.getPage(pageIndex), searchText);
				results.addAll(searchResults);
			} catch (Throwable e) {
				error = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (cancelled)
				return;
			
			if (error == null) {
				Vector<SearchHighlight> resultHighlights = new Vector<SearchHighlight>();

				for (TextPosition tp : results)
					resultHighlights.add(initTextResult(tp, pageIndex));

				pageFinishedSearch(resultHighlights, pageIndex);
			} else {
				Utils.showError(mViewer.getActivity(), error);
				// The page counts as one without matches, so the search still ends.
				pageFinishedSearch(new Vector<SearchHighlight>(), pageIndex);
			}
		}
	}

	/**
	 * Method executed after a page has been searched. Will deal with
	 * highlighting the first search results if it is the first one, and then
	 * will pull the next page to search.
	 * 
	 * @param results
	 *            the SearchHighlights created for the search results of the
	 *            page.
	 * @param srchPgIndex
	 *            the zero-indexed page number of the page that was searched.
	 */
	protected void pageFinishedSearch(Vector<SearchHighlight> results, final int srchPgIndex) {
		mViewer.getPageManager().getPageView(srchPgIndex).setTextSearchResults(results);

		final int nextPageIndex = nextPageIndex(srchPgIndex);
		RectF mapBound = new RectF();

		for (SearchHighlight highlight : results) {
			RectF tempBound = new RectF();
			highlight.getPath().computeBounds(tempBound, false);
			mapBound.union(tempBound);
		}

		// Taken before adding results, so the first page with any match selects its first or last
		// result straight away.
		final boolean isFirst = (mSearchResults.size() == 0);
		mSearchResults.addAll(results);

		if (!mapBound.isEmpty()) {
			if (isFirst) {
				if (direction == SearchDirection.FORWARD)
					nextResult();
				else
					prevResult();
			}

			mViewer.getPageManager().invalidatePage(srchPgIndex, mapBound);
		}

		// Schedule the next page for search
		if (nextPageIndex != lastPageIndex)
			new PageSearchTask(nextPageIndex).execute();
		else {
			if (mSearchResults.size() == 0)
				showNoMatchMessage();

			searchComplete();
		}
	}

	/**
	 * Wraps at either end of the document in the search direction.
	 */
	private int nextPageIndex(int lastIndex) {
		if (lastIndex == 0 && direction == SearchDirection.BACKWARD)
			return mViewer.getDocument().getPageCount() - 1;
		else if (lastIndex == mViewer.getDocument().getPageCount() - 1 && direction == SearchDirection.FORWARD)
			return 0;
		else if (direction == SearchDirection.FORWARD)
			return lastIndex + 1;
		else
			return lastIndex - 1;
	}

	@Override
	public void onCancel(DialogInterface i) {
		cancel();
	}

	/**
	 * Highlights the previous result in the result list for a search, wrapping
	 * to the last one before the first. Will show a Toast message if there are
	 * no results or only the one already highlighted.
	 */
	public void prevResult() {
		if (mSearchResults.size() == 0)
			showNoMatchMessage();
		else if (mSearchResults.size() == 1 && mCurrentlyHighlightedResult == 0) {
			showSearchCompleteToast();
		} else {
			int boundToSelect = mCurrentlyHighlightedResult - 1;

			if (boundToSelect < 0)
				boundToSelect = mSearchResults.size() - 1;

			selectResult(mSearchResults.get(boundToSelect));
			mCurrentlyHighlightedResult = boundToSelect;
		}
	}

	/**
	 * Performs an asynchronous search of the document for the search text.
	 */
	public void search() {
		// Starts on the current page (getCurrentPage is one-based) and goes on in the search
		// direction, wrapping at either end, until the next page would be that one again.
		mSearchResults = new Vector<SearchHighlight>();
		lastPageIndex = mViewer.getCurrentPage() - 1;
		new PageSearchTask(lastPageIndex).execute();
	}

	/**
	 * Method executed after an entire search is completed.
	 */
	protected void searchComplete() {
	}

	/**
	 * Performs the selecting of a given result, highlighting and moving it into
	 * view.
	 * 
	 * @param highlight
	 *            the SearchHighlight for the result to go to.
	 */
	protected void selectResult(SearchHighlight highlight) {
		// Unfills the previous selection before the new one is filled and scrolled into view past
		// mObscuredArea.
		if (mCurrentlyHighlightedResult != -1) {
			deselectResult(mSearchResults.get(mCurrentlyHighlightedResult));
		}

		highlight.setFilled(true);
		RectF mapBound = new RectF(); 
		highlight.getPath().computeBounds(mapBound, true);
		mViewer.getPageManager().scrollToArea(highlight.getPageIndex(), new RectF(mapBound), mObscuredArea);
		mViewer.getPageManager().invalidatePage(highlight.getPageIndex(), mapBound);
	}

	// Deselects the result through an invalidation call
	private void deselectResult(SearchHighlight highlight) {
		highlight.setFilled(false);
		invalidateResultBounds(highlight);
	}

	// Invalidates the bounds of the highlight's Path on its page
	private void invalidateResultBounds(SearchHighlight highlight) {
		RectF mapBound = new RectF();
		highlight.getPath().computeBounds(mapBound, true);
		mViewer.getPageManager().invalidatePage(highlight.getPageIndex(), mapBound);
	}

	// Displays a Toast message if no search results are found
	protected void showNoMatchMessage() {
		Utils.showToast(mViewer.getActivity(), LocalizedStrings.getString("nomatchesfound"));
	}

	/**
	 * Enum determining the direction the selected result changes when the next
	 * or previous is found.
	 * 
	 * 
	 */
	public enum SearchDirection {
		FORWARD, BACKWARD
	}

	// Displays a Toast message if the next or previous finds the same result.
	// This happens if there is only a single result found when performing next
	// or previous.
	private void showSearchCompleteToast() {
		Utils.showToast(mViewer.getActivity(), LocalizedStrings.getString("searchcomplete"));
	}

}
