/*
 * Drives the viewer through its toolbar, window touches and dialogs, and reads the outcome from
 * the page label (shaped like "1 of 2"), the content view's scroll, the zoom, per-page search
 * results, toasts and dialogs. Work that finishes later, such as search, tile rendering and
 * loading, is awaited with waitFor before the asserts. The two rendering tests run native graphics
 * and count dark pixels in the top third of the first page.
 */
package com.solvalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.Toolbar;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The viewer's jobs, from the running app: the first page, page turning, search, zoom, links and
 * the password prompt.
 */
public class ViewerTest extends AppTestBase {

	private Toolbar toolbar() {
		return controller.getToolbarHandler().getToolbar();
	}

	/**
	 * The page label's text, such as "2 of 2" on the last page of two.
	 */
	private String label() {
		return toolbar().getTvPages().getText().toString();
	}

	/** Dark pixels in the top third of the first page, once its tiles are rendered. */
	private int textPixelsOfTheFirstPage() {
		PDFPageView first = page(0);
		// Only the top third is captured: integer division makes a 1000-pixel-high page 333 rows.
		Bitmap shot = Bitmap.createBitmap(first.getWidth(), first.getHeight() / 3, Bitmap.Config.ARGB_8888);
		// A frame asks for the tiles; the next, once they are rendered, shows them.
		first.draw(new Canvas(shot));
		// Polls until the last slot of the tile manager's cached requests is filled, which is the
		// sign used here that rendering is done.
		waitFor(() -> {
			Object[] tiles = controller.getTileManager().getCachedRequests();
			return tiles[tiles.length - 1] != null;
		});
		first.draw(new Canvas(shot));
		int dark = 0;
		// Only red is tested, so any pixel with red below 100 counts as dark whatever its green
		// and blue.
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if (Color.red(shot.getPixel(x, y)) < 100)
					dark++;
		return dark;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startShowsTheTextOfTheFirstPage() {
		int dark = textPixelsOfTheFirstPage();
		// More than 100 dark pixels means text was drawn, and the label shows that the start
		// document has two pages.
		assertTrue("text pixels: " + dark, dark > 100);
		assertEquals("1 of 2", label());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSecondViewerShowsThePageToo() {
		// A second app start over the first must still render the page.
		startApp();
		int dark = textPixelsOfTheFirstPage();
		assertTrue("text pixels: " + dark, dark > 100);
	}

	@Test
	public void nextButtonMovesToPage2() {
		toolbar().getIbNext().performClick();
		assertEquals("2 of 2", label());
		// Page 2 is reached by scrolling the content view down, and the previous button scrolls
		// back to exactly 0.
		assertTrue(controller.getContentView().getScrollY() > 0);
		toolbar().getIbPrev().performClick();
		assertEquals("1 of 2", label());
		assertEquals(0, controller.getContentView().getScrollY());
	}

	/** Types the text in the search bar and presses the keyboard's search key. */
	private void search(String text) {
		viewer.showHideSearch();
		// Takes the search bar's first child as its text field; the cast fails if it is another
		// kind of view.
		EditText field = (EditText) controller.getToolbarHandler().getSearchToolbar().getChildAt(0);
		field.setText(text);
		// Sends the keyboard's search action, as pressing the search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void searchFindsAWordOnPage2() {
		search("Zebra");
		// Search runs in the background, so the test waits for page 2's results before counting
		// them.
		waitFor(() -> !page(1).getTextSearchResults().isEmpty());
		// There must be exactly one match on page 2 and none on page 1, and the view must move to
		// the page of the match.
		assertEquals(1, page(1).getTextSearchResults().size());
		assertTrue(page(0).getTextSearchResults().isEmpty());
		assertEquals("2 of 2", label());
	}

	@Test
	public void aSwipeThroughTheWindowTurnsThePage() {
		int[] at = new int[2];
		page(0).getLocationInWindow(at);
		int w = page(0).getWidth();
		// A right-to-left swipe from 90% to 20% of the page width, with 10 pixels of vertical
		// drift, sent through the window.
		drag(activity.getWindow().getDecorView(), at[0] + w * 0.9f, at[1] + 300, at[0] + w * 0.2f, at[1] + 310);
		assertEquals("2 of 2", label());
	}

	@Test
	public void anEmptySearchEndsWithNoMatchAndNoDialog() {
		search("");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(LocalizedStrings.getString("nomatchesfound"), ShadowToast.getTextOfLatestToast());
		// Exactly one toast, so the empty query is reported once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void theSearchBarStaysAboveTheToolbarBackAtTheBottom() {
		// Moving the toolbar to the side and back tests the return to the bottom layout.
		viewer.setToolbarLocation(QPDFViewerView.ToolbarLocation.LEFT);
		viewer.setToolbarLocation(QPDFViewerView.ToolbarLocation.BOTTOM);
		viewer.showHideSearch();
		viewer.requestLayout();
		idle();
		View search = controller.getToolbarHandler().getSearchToolbar();
		assertTrue(search.getTop() > 0);
		// The search bar must end at or above the top of the toolbar's parent, not overlap it.
		assertTrue(search.getBottom() <= ((View) toolbar().getParent()).getTop());
	}

	@Test
	public void zoomStaysWithinItsLimits() {
		float fit = controller.getZoom();
		toolbar().getIbZoomIn().performClick();
		// One zoom-in multiplies the fit zoom by 1.5, so a fit of 1.0 becomes 1.5.
		assertEquals(fit * 1.5f, controller.getZoom(), 1e-4);
		toolbar().getIbZoomOut().performClick();
		assertTrue(controller.getZoom() < fit * 1.5f);
		for (int i = 0; i < 10; i++)
			toolbar().getIbZoomIn().performClick();
		// Ten clicks reach the page manager's maximum, where zoom stops and the button is
		// disabled; the zoom-out loop checks the same at the minimum.
		assertEquals(controller.getPageManager().getMaxZoom(), controller.getZoom(), 1e-4);
		assertFalse(toolbar().getIbZoomIn().isEnabled());
		for (int i = 0; i < 10; i++)
			toolbar().getIbZoomOut().performClick();
		assertEquals(controller.getPageManager().getMinZoom(), controller.getZoom(), 1e-4);
		assertFalse(toolbar().getIbZoomOut().isEnabled());
	}

	@Test
	public void tappingAGoToLinkShowsItsPage() {
		open("/links.pdf");
		// The first link, /Rect [70 676 306 692], goes to page 3.
		float[] p = toView(page(0), 100, 684);
		// Page point (100, 684) lies inside the link's rectangle at its vertical middle, and
		// toView turns it into view pixels for the tap.
		tap(page(0), p[0], p[1]);
		assertEquals("3 of 3", label());
	}

	@Test
	public void withoutTheStorageFolderTheFileBrowserOpensAtTheRoot() {
		File storage = Utils.getStorageDir();
		Utils.setStorageDir(new File("target/no-such-folder"));
		toolbar().getIbOpen().performClick();
		// Restored straight after the click, before any assert can fail, so later tests see the
		// real folder.
		Utils.setStorageDir(storage);
		Dialog browser = ShadowDialog.getLatestDialog();
		// The title shows the root, and the list must hold more than one row: the up row and at
		// least one folder.
		assertEquals("/", shadowOf(browser).getTitle().toString());
		// The root's folders follow the up row.
		assertTrue(find(browser.getWindow().getDecorView(), ListView.class, l -> true).getCount() > 1);
	}

	/**
	 * With previous null, any AlertDialog that is not a ProgressDialog ends the wait; otherwise
	 * the dialog must also be a new object.
	 */
	private AlertDialog waitForPrompt(AlertDialog previous) {
		// The loading progress is an AlertDialog too: wait for the next one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aWrongPasswordIsAskedAgainAndNoneShowsTheError() {
		viewer.loadDocument(getClass().getResourceAsStream("/encrypted-rc4.pdf"));
		AlertDialog prompt = waitForPrompt(null);
		((EditText) shadowOf(prompt).getView()).setText("wrong");
		// A wrong password must bring a second prompt, which is a different dialog object from
		// this one.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		prompt = waitForPrompt(prompt);
		// Cancelling the prompt leaves no document, a toast with the error and an empty page
		// label.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(viewer.getDocument());
		assertEquals("0 of 0", label());
	}
}
