package com.solvalio.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.controller.PdfViewController;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.scroll.ZoomScrollView;

import java.io.InputStream;
import java.util.Vector;

/**
 * The PDF viewer a host app embeds: pages in a scrolling, zooming view with a toolbar and a search
 * bar. All work is done by its PdfViewController.
 */
public class QPDFViewerView extends RelativeLayout {
	public enum ToolbarLocation {
		TOP, BOTTOM, LEFT, RIGHT
	}

	private Activity activity;
	private final PdfViewController controller;

	public QPDFViewerView(Context context) {
		this(context, false);
	}

	/**
	 * The notes view passes true, which gives the annotation tools and editable components.
	 */
	protected QPDFViewerView(Context context, boolean notesMode) {
		super(context);
		// Only an Activity context is kept. Otherwise setActivity must be called before
		// getActivity.
		if (context instanceof Activity)
			activity = (Activity) context;
		controller = new PdfViewController(this, notesMode);
	}

	public PdfViewController getController() {
		return controller;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		// The fallback casts the context, which throws ClassCastException when the context is not
		// an Activity.
		return activity != null ? activity : (Activity) getContext();
	}

	/**
	 * Loads the document in a background task; call it once the view is laid out.
	 */
	public void loadDocument(InputStream is) {
		controller.openStream(is);
	}

	public PDFDocument getDocument() {
		return controller.getDocument();
	}

	/**
	 * Called by the controller while it builds the layout.
	 */
	public ScrollViewWrapper initScrollViewWrapper() {
		return new ScrollViewWrapper(getContext());
	}

	public ZoomScrollView getScrollView() {
		return controller.getContentView();
	}

	public Toolbar getToolbar() {
		return controller.getToolbarHandler().getToolbar();
	}

	public ToolbarLocation getToolbarLocation() {
		return controller.getToolbarHandler().getToolbarLocation();
	}

	public void setToolbarLocation(ToolbarLocation location) {
		controller.getToolbarHandler().setToolbarLocation(location);
	}

	public float getCurrentScale() {
		return controller.getZoom();
	}

	public void open() {
		controller.showFilePicker();
	}

	public void inputPage() {
		controller.showGoToPageDialog();
	}

	public void showHideSearch() {
		controller.getToolbarHandler().showHideSearch();
	}

	public void showHideToolbar() {
		controller.getToolbarHandler().showHideToolbar();
	}

	public void zoomIn(PointF p) {
		controller.zoomIn(p);
	}

	public void zoomOut(PointF p) {
		controller.zoomOut(p);
	}

	/**
	 * A swipe turns the page only when the pages have no horizontal scroll room.
	 */
	public boolean canSwipe() {
		ZoomScrollView content = getScrollView();
		// A page column no wider than the viewport has no sideways scroll, so the swipe can turn
		// pages. With no child, there is no swipe.
		return content.getChildCount() > 0 && content.getChildAt(0).getWidth() <= content.getWidth();
	}

	public void onLeftToRightSwipe() {
		if (canSwipe())
			controller.getToolbarHandler().prevPage();
	}

	public void onRightToLeftSwipe() {
		if (canSwipe())
			controller.getToolbarHandler().nextPage();
	}

	public boolean clearAnnotationSelection() {
		return controller.getScrollHandler().clearSelection();
	}

	public Vector<AnnotationBase> getSelectedAnnotation() {
		Vector<AnnotationBase> v = new Vector<AnnotationBase>();
		for (AnnotComponent c : controller.getScrollHandler().getSelectedComponents())
			v.add(c.getAnnot());
		return v;
	}

	/**
	 * Selects the annotation of the page with this index; returns its component, or null when it
	 * gets none (hidden, or locked by the document's permissions).
	 */
	public AnnotComponent selectAnnotation(AnnotationBase annot, int pageIndex) {
		// An annotation that is already selected returns its component, and the selection is left
		// as it is.
		for (AnnotComponent c : controller.getScrollHandler().getSelectedComponents())
			if (c.getAnnot() == annot)
				return c;
		// Only one annotation is selected at a time: every other selected component is dropped
		// before the new one is made.
		clearAnnotationSelection();
		AnnotComponent c = controller.createAnnotComponent(annot, controller.getPageManager().getPageView(pageIndex));
		// When no component is made, the selection stays empty.
		if (c != null)
			controller.getScrollHandler().select(c);
		return c;
	}

	public void handleAction(Action action) {
		controller.performAction(action);
	}

	/**
	 * Re-renders the area, given in page container coordinates.
	 */
	public void redrawScrollView(Rect dirty) {
		controller.redraw(dirty);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.onConfigChanged(newConfig);
	}
}
