/*
 * Draws one PDF page at the controller's zoom, in a view sized to the page's display size times
 * the zoom. Each draw splits the visible part into tile-sized cells and submits any cell with no
 * bitmap slot, or marked dirty, to the PageRenderer. Until every visible tile is ready, tiles from
 * the previous zoom are shown scaled underneath. Annotations the view owns, then search
 * highlights, are painted on top. Both tile lists are guarded by locking on tiles.
 */
package com.solvalio.viewer.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Rect;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.SignatureWidget;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.cache.PageRenderer;
import com.solvalio.viewer.cache.RenderRequest;
import com.solvalio.viewer.cache.SearchHighlight;
import com.solvalio.viewer.controller.PdfViewController;

import java.util.Vector;

/**
 * One page of the document. The page content is drawn from bitmap tiles of
 * PageRenderer.bitmapWidth x bitmapHeight zoomed pixels, rendered by the PageRenderer's thread;
 * annotations other than form widgets, and search results, are drawn on top by the view.
 */
public class PDFPageView extends View {
	private final PdfViewController controller;
	private volatile PDFPage page;
	private float zoom;

	private final Vector<RenderRequest> tiles = new Vector<RenderRequest>();
	/** Tiles of the previous zoom, drawn scaled until their replacements are rendered. */
	private final Vector<RenderRequest> staleTiles = new Vector<RenderRequest>();

	/**
	 * This list is always replaced as a whole, never changed in place, so onDraw can iterate the
	 * copy it reads once without locking.
	 */
	private volatile Vector<Annotation> annots;
	private volatile boolean annotsInited;
	private Vector<SearchHighlight> textSearchResults = new Vector<SearchHighlight>();

	public PDFPageView(PdfViewController controller, PDFPage page) {
		super(controller.getViewerView().getContext());
		this.controller = controller;
		this.page = page;
		this.zoom = controller.getZoom();
		setOnTouchListener(controller.getTouchHandler());
	}

	public PDFPage getPage() {
		return page;
	}

	/**
	 * Called from the saving thread too, so it only stores and posts.
	 */
	public void setPage(PDFPage page) {
		this.page = page;
		// Until setAnnots is called again, isAnnotsInited reports false for the new page.
		annotsInited = false;
		annots = null;
		synchronized (tiles) {
			tiles.clear();
			staleTiles.clear();
		}
		// Uses postInvalidate because this may run off the UI thread.
		postInvalidate();
	}

	public QPDFViewerView getViewer() {
		return controller.getViewerView();
	}

	public boolean isAnnotsInited() {
		return annotsInited;
	}

	public void setAnnots(Vector<Annotation> annots) {
		this.annots = annots;
		annotsInited = true;
	}

	public Vector<SearchHighlight> getTextSearchResults() {
		return textSearchResults;
	}

	public void setTextSearchResults(Vector<SearchHighlight> results) {
		textSearchResults = results == null ? new Vector<SearchHighlight>() : results;
		invalidate();
	}

	private static boolean drawnByView(Annotation a) {
		return !(a instanceof WidgetAnnotation) || a instanceof SignatureWidget;
	}

	public void annotAdded(AnnotationBase a) {
		if (drawnByView(a)) {
			// Copy-on-write: a new list is built and swapped in, so a draw still holding the old
			// list is not disturbed. An annotation that is already listed is not added twice.
			Vector<Annotation> list = annots == null ? new Vector<Annotation>() : new Vector<Annotation>(annots);
			if (!list.contains(a))
				list.add(a);
			annots = list;
			invalidate();
		} else {
			controller.redraw();
		}
	}

	public void annotDeleted(Annotation a) {
		if (drawnByView(a)) {
			if (annots != null) {
				Vector<Annotation> list = new Vector<Annotation>(annots);
				list.remove(a);
				annots = list;
			}
			invalidate();
		} else {
			// Widgets are part of the tile bitmaps.
			controller.redraw();
		}
	}

	public void clearTiles() {
		synchronized (tiles) {
			tiles.clear();
			staleTiles.clear();
		}
		invalidate();
	}

	public void zoomChanged(float zoom) {
		if (zoom != this.zoom) {
			this.zoom = zoom;
			synchronized (tiles) {
				staleTiles.clear();
				// Only tiles that already have a slot become stale, since only those have pixels
				// to scale.
				for (RenderRequest r : tiles)
					if (r.getSlot() != -1)
						staleTiles.add(r);
				tiles.clear();
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reads the volatile page once, so a concurrent setPage cannot change it between the check
		// and its use. For example, a page 612 display points wide at zoom 1.5 measures 918
		// pixels.
		PDFPage p = page;
		if (p == null)
			setMeasuredDimension(0, 0);
		else
			setMeasuredDimension(Math.round(p.getDisplayWidth() * zoom), Math.round(p.getDisplayHeight() * zoom));
	}

	/**
	 * The part of this view inside the content view's viewport, in this view's coordinates.
	 */
	private Rect visibleRect() {
		View content = controller.getContentView();
		View container = (View) getParent();
		// Builds the viewport in the content view's scrolled coordinates, then shifts it by this
		// view's and its container's offsets. A page outside the viewport gets an empty rectangle.
		Rect r = new Rect(content.getScrollX(), content.getScrollY(), content.getScrollX() + content.getWidth(), content.getScrollY() + content.getHeight());
		r.offset(-getLeft() - (container == null ? 0 : container.getLeft()), -getTop() - (container == null ? 0 : container.getTop()));
		if (!r.intersect(0, 0, getWidth(), getHeight()))
			r.setEmpty();
		return r;
	}

	/**
	 * Returns the tile with exactly these bounds, or creates and keeps a new request at the
	 * current zoom. Its only caller holds the tiles lock.
	 */
	private RenderRequest tileAt(Rect bounds) {
		for (RenderRequest r : tiles)
			if (r.bounds.equals(bounds))
				return r;
		RenderRequest r = new RenderRequest(page.getPageIndex(), bounds, zoom);
		tiles.add(r);
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		PDFPage p = page;
		if (p == null)
			return;

		PageRenderer renderer = controller.getTileManager();
		Rect visible = visibleRect();
		int tw = PageRenderer.bitmapWidth, th = PageRenderer.bitmapHeight;
		synchronized (tiles) {
			boolean missing = false;
			if (!visible.isEmpty()) {
				// Loop starts are rounded down to a tile boundary, so the cells stay on a fixed
				// grid whatever the scroll position. For example, with tiles 256 high, a visible
				// top of 300 starts the loop at 256.
				for (int y = (visible.top / th) * th; y < visible.bottom; y += th) {
					for (int x = (visible.left / tw) * tw; x < visible.right; x += tw) {
						// Cells are clipped to the view, so the last row and column can be smaller
						// than a full tile.
						RenderRequest r = tileAt(new Rect(x, y, Math.min(x + tw, getWidth()), Math.min(y + th, getHeight())));
						if (r.getSlot() == -1 || r.dirty) {
							missing = true;
							renderer.submitRender(r, this);
						}
					}
				}
			}
			// Old-zoom tiles first, under the ones of the current zoom.
			if (missing) {
				// Each stale tile is scaled by the zoom ratio; for example, tiles from zoom 1 are
				// drawn at factor 2 when the zoom is 2.
				for (RenderRequest r : staleTiles) {
					int slot = r.getSlot();
					if (slot != -1)
						renderer.renderScaled(canvas, slot, zoom / r.scale, r.bounds.left, r.bounds.top);
				}
			} else {
				// Once every visible tile is ready, the stale tiles are dropped.
				staleTiles.clear();
			}
			for (RenderRequest r : tiles) {
				int slot = r.getSlot();
				if (slot != -1 && Rect.intersects(r.bounds, visible))
					renderer.renderAt(canvas, slot, r.bounds.left, r.bounds.top);
			}
		}

		Vector<Annotation> list = annots;
		if (list != null && !list.isEmpty()) {
			int save = canvas.save();
			// Maps page space to view pixels in this order: the zoom, then the page's rotation and
			// crop size, then the display origin.
			canvas.scale(zoom, zoom);
			canvas.concat(PdfNumbers.pageMatrix(p.getPageRotation(), p.getCropBox().width(), p.getCropBox().height()).matrix);
			canvas.translate(-p.getDisplayX(), -p.getDisplayY());
			for (Annotation a : list) {
				// Skips annotations that a selected hideable component is drawing, so they are not
				// painted twice.
				if (controller.getScrollHandler().isDrawnByComponent(a))
					continue;
				int s = canvas.save();
				// The rectangle is in page space (y up); the picture has its origin at the
				// rectangle's upper left corner, y down.
				RectF bounds = a.getRectangle();
				canvas.translate(bounds.left, bounds.bottom);
				canvas.scale(1, -1);
				a.paint(canvas, false);
				canvas.restoreToCount(s);
			}
			canvas.restoreToCount(save);
		}

		if (!textSearchResults.isEmpty()) {
			int save = canvas.save();
			// Search highlights get only the zoom, not the page matrix, and are painted last,
			// above the annotations.
			canvas.scale(zoom, zoom);
			for (SearchHighlight h : textSearchResults)
				h.draw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
