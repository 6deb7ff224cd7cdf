/*
 * Wraps the base text search with a progress dialog. search starts the base search, then shows a
 * cancellable dialog whose cancel events come back to this object. The dialog is dismissed when a
 * page first reports results or when the no-match message is shown.
 */
package com.solvalio.viewer.cache;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.controller.PdfViewController;

import java.util.Vector;

public class SearchProgressTask extends AbstractTextSearch {
	protected ProgressDialog mDialog;

	public SearchProgressTask(PdfViewController viewer, String str, SearchDirection direction, View view){
		super(viewer, str, direction);
		LinearLayout hidden = (LinearLayout) view;
		// Stores where the given view sits within its parent in mObscuredArea.
		hidden.getHitRect(this.mObscuredArea);
	}

	@Override
	protected void pageFinishedSearch(Vector<SearchHighlight> matches, int currentPageIndex){
		super.pageFinishedSearch(matches, currentPageIndex);
		
		// Dismisses once results are non-empty; later pages skip this because isShowing is then
		// false.
		if (this.mSearchResults.size() != 0 && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
	
	@Override
	public void search(){
		super.search();
		mDialog = new ProgressDialog(this.mViewer.getActivity());
		mDialog.setOnCancelListener(this);
		mDialog.setMessage(LocalizedStrings.getString("searching"));
		mDialog.show();
	}

	@Override
	protected void showNoMatchMessage(){
		
		super.showNoMatchMessage();
		
		if (mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
}
