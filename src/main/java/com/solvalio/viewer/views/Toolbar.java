/*
 * Builds a centred horizontal bar of icon buttons with a page label between previous and next, and
 * the screen order is the order of the addView calls. The bar sets no listeners itself: the
 * getters hand each control to other code to wire up and to update the label.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.buttons.FindButton;
import com.solvalio.viewer.views.buttons.FolderButton;
import com.solvalio.viewer.views.buttons.IconButton;
import com.solvalio.viewer.views.buttons.NextButton;
import com.solvalio.viewer.views.buttons.PrevButton;
import com.solvalio.viewer.views.buttons.ZoomInButton;
import com.solvalio.viewer.views.buttons.ZoomOutButton;

/**
 * The viewer's button bar: open, search, zoom out, zoom in, previous page, the page label and
 * next page. The ToolbarController sets the listeners.
 */
public class Toolbar extends LinearLayout {
	private IconButton ibOpen, ibShowSearch, ibZoomIn, ibZoomOut, ibPrev, ibNext;
	private TextView tvPages;

	public Toolbar(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);

		ibOpen = new FolderButton(context);
		ibShowSearch = new FindButton(context);
		ibZoomOut = new ZoomOutButton(context);
		ibZoomIn = new ZoomInButton(context);
		ibPrev = new PrevButton(context);
		ibNext = new NextButton(context);

		tvPages = new TextView(context);
		tvPages.setTextColor(Color.WHITE);
		tvPages.setGravity(Gravity.CENTER);
		// Eight density-independent pixels, converted for this screen, keep the label's text off
		// the buttons on both sides.
		int pad = Utils.dpToPx(8, context);
		tvPages.setPadding(pad, 0, pad, 0);
		// Clickable, so a click listener set from outside can react to taps on the page count.
		tvPages.setClickable(true);
		// Starts as zero of zero, with only the joining word localized, until a page count is set.
		tvPages.setText("0 " + LocalizedStrings.getString("of") + " 0");

		addView(ibOpen);
		addView(ibShowSearch);
		addView(ibZoomOut);
		addView(ibZoomIn);
		addView(ibPrev);
		addView(tvPages);
		addView(ibNext);
	}

	public IconButton getIbOpen() {
		return ibOpen;
	}

	public IconButton getIbShowSearch() {
		return ibShowSearch;
	}

	public IconButton getIbZoomIn() {
		return ibZoomIn;
	}

	public IconButton getIbZoomOut() {
		return ibZoomOut;
	}

	public IconButton getIbPrev() {
		return ibPrev;
	}

	public IconButton getIbNext() {
		return ibNext;
	}

	public TextView getTvPages() {
		return tvPages;
	}
}
