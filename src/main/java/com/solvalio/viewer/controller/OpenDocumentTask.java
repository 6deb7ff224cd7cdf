/*
 * Opens a PDF document off the UI thread, from either a file path string or an InputStream passed
 * as the first execute argument, and hands the result to the PdfViewController. onPreExecute shows
 * a modal progress dialog when scrolling is enabled and closes any open document. doInBackground
 * builds the PDFDocument and records any failure in shared fields. onPostExecute then either shows
 * the most specific error available or loads the document and posts navigation to a requested page
 * or scroll target.
 */
package com.solvalio.viewer.controller;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.util.PageItem;
import com.solvalio.viewer.cache.Utils;

import java.io.InputStream;

public class OpenDocumentTask extends AsyncTask<Object, Void, Void> {
	protected PDFDocument m_LoadedDoc;
	protected ProgressDialog m_Dialog;
	protected Throwable m_Exception;
	protected PdfViewController mHandler;
	/**
	 * -1 means no page was requested; only the int constructor changes it, and a set page number
	 * wins over scrollTarget.
	 */
	private int pageNumber = -1;
	/**
	 * Supplies both a starting zoom, if positive, and the position that is scrolled to once the
	 * document is loaded.
	 */
	private PageItem scrollTarget = null;
	/**
	 * Set only when loading runs out of memory, and checked before m_Exception so the localized
	 * message is shown in place of the raw error.
	 */
	protected String m_ExceptionMessage;

	public OpenDocumentTask(int pageNumber, PdfViewController handler) {
		this.pageNumber = pageNumber;
		mHandler = handler;
	}

	public OpenDocumentTask(PageItem target, PdfViewController handler) {
		scrollTarget = target;
		mHandler = handler;
	}

	public OpenDocumentTask(PdfViewController handler) {
		mHandler = handler;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			// Only params[0] is read; any other type leaves m_LoadedDoc null, which onPostExecute
			// reports with the generic loading error.
			if (params[0] instanceof String) {
				m_LoadedDoc = new PDFDocument((String) params[0], mHandler);
			} else if (params[0] instanceof InputStream) {
				m_LoadedDoc = new PDFDocument(new InputStreamPDFSource((InputStream) params[0]), mHandler);
			}
		} catch (Throwable e) {
			m_Exception = e;
			if (e instanceof OutOfMemoryError) {
				m_ExceptionMessage = LocalizedStrings.getString("ranoutofmemory") + "."; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog exists only when onPreExecute ran with scrollEnabled true, so it is dismissed
		// under the same test.
		if (mHandler.scrollEnabled) m_Dialog.dismiss();
		try {
			// A missing document with no exception is treated as a failure too, and messages are
			// picked in order: out-of-memory text, the exception, then the generic loading text.
			if (m_Exception != null || m_LoadedDoc == null) {
				if(!Utils.isBlank(m_ExceptionMessage)) {
					Utils.showError(mHandler.getActivity(), m_ExceptionMessage);
				} else if (m_Exception != null) {
					Utils.showError(mHandler.getActivity(), m_Exception);
				} else {
					Utils.showError(mHandler.getActivity(), LocalizedStrings.getString("errorloading") + "."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				// otherwise render the file in place
				float zoom = -1;
				// zoom stays -1 unless the target has a positive zoom; for example a target zoom
				// of 1.5 makes loadDocument use 1.5.
				if (scrollTarget != null && scrollTarget.getZoom() > 0) {
					zoom = scrollTarget.getZoom();
				}
				mHandler.loadDocument(m_LoadedDoc, zoom);
				// Navigation is posted to run after loadDocument's layout; a page number takes
				// precedence over a scroll target.
				if (pageNumber != -1) {
					mHandler.getContentView().post(new Runnable() {

						@Override
						public void run() {
							mHandler.getPageManager().setCurrentPage(pageNumber);
						}
					});
				} else if (scrollTarget != null) {
					mHandler.getContentView().post(new Runnable() {

						@Override
						public void run() {
							// The target's index is shifted by one before the call, so index 0 is
							// passed as page 1.
							mHandler.getPageManager().scrollToPage(scrollTarget.getIndex() + 1, scrollTarget.getLevel(), scrollTarget.getRotation());
						}
					});
				}
			}
		} catch (Throwable e) {
			// Failures while loading the document into the view are logged with an empty tag and
			// shown to the user rather than thrown.
			Log.e("", Log.getStackTraceString(e)); //$NON-NLS-1$
			if (e instanceof OutOfMemoryError) {
				Utils.showError(mHandler.getActivity(), LocalizedStrings.getString("ranoutofmemory") + "."); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				Utils.showError(mHandler.getActivity(), e.getMessage());
			}
		}
	}

	/**
	 * Runs on the UI thread before doInBackground starts, so the previous document is closed
	 * before the new one is built.
	 */
	@Override
	protected void onPreExecute() {
		if (mHandler.scrollEnabled) {
			m_Dialog = new ProgressDialog(mHandler.getActivity());
			m_Dialog.setMessage(LocalizedStrings.getString("loadingdocument")); //$NON-NLS-1$
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}
		// close the doc in case previously opened
		mHandler.closeDocument();
	}
}
