package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.widget.RenderedAnnotation;
import com.solvalio.android.pdf.annotations.widget.SignatureWidget;
import com.solvalio.android.pdf.annotations.widget.WidgetAnnotation;
import com.solvalio.android.pdf.content.PictureRecorder;
import com.solvalio.android.pdf.nativ.NativeBitmapCache21;
import com.solvalio.android.pdf.nativ.NativeBitmapCache22;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.viewer.controller.PdfViewController;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.scroll.ZoomScrollView;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PageRenderer implements DocumentListener {
	
	/** Size of cached bitmaps */
	public static int bitmapWidth = 512;
	public static int bitmapHeight = 512;
	
	/** Number of bitmap slots to cache */
	public static int bitmapSlots = 16;
	public static int pageCacheSize = 10;

	/** True once a native cache has been initialized. */
	private static boolean cacheInitialized = false;
	
	/** Single-thread executor for asynchronous page render requests */
	private ThreadPoolExecutor renderExecutor;
	/** Where to pull slots from for cache */
	private SlotAllocator slotPool;
	/** Recently used page pictures */
	private RecentBuffer pageCache;
	/** Actual cache storage. Uses native implementations if possible */
	private RenderCache bitmapCache;
	private PdfViewController viewer;
	
	public PageRenderer(PdfViewController viewer) {
		this.renderExecutor = new ThreadPoolExecutor(1, 1, 250, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		this.pageCache = new RecentBuffer(pageCacheSize);
		this.viewer = viewer;
		configureCache();
		// One slot per cached bitmap, so the count configureCache chose.
		this.slotPool = new SlotAllocator(bitmapSlots);
	}
	
	/** Chooses a caching strategy based on API level and available memory.  Triggers init of native caches. */
	private void configureCache() {
		
		long maxMemory = Runtime.getRuntime().maxMemory();
		
		// Basic memory test
		if (maxMemory == Long.MAX_VALUE || maxMemory >= 32 * 1024 * 1024){
			bitmapSlots = 32;
		}
		else {
			bitmapSlots = (int) (maxMemory / (1024 * 1024));
		}
		
		// Prefer the 2.2+ native cache
		if (Build.VERSION.SDK_INT >= 8 && NativeBitmapCache22.isNativeAvailable()){
			bitmapCache = new NativeBitmapCache22();
			// cacheInitialized is static, so only the first renderer inits the native cache; later
			// instances use it without calling init again.
			if (!cacheInitialized){
				if (bitmapCache.init(bitmapSlots, bitmapWidth, bitmapHeight) == -1){
					bitmapCache = null;
				}
				else {
					cacheInitialized = true;
				}
			}
		}
		
		// Fall back to the 2.1 native cache
		if (bitmapCache == null && NativeBitmapCache21.isNativeAvailable()){
			bitmapCache = new NativeBitmapCache21();
			if (!cacheInitialized){
				if (bitmapCache.init(bitmapSlots, bitmapWidth, bitmapHeight) == -1){
					bitmapCache = null;
				}
				else {
					cacheInitialized = true;
				}
			}
		}
		
		// Last ditch we use a Java bitmap array
		if (this.bitmapCache == null){
			// The Java array lives in the heap, so fewer slots are used than for the native
			// caches; e.g. 40 MB gives 16 slots, 8 MB of bitmaps.
			int usableMemory = (int) (maxMemory / (1024 * 1024));
			
			if (usableMemory >= 48){
				bitmapSlots = 32;
			}
			else if (usableMemory >= 32){
				bitmapSlots = 16;
			}
			else if (usableMemory >= 24){
				bitmapSlots = 8;
			}
			else {
				bitmapSlots = 6;
			}
	
			this.bitmapCache = new BitmapArrayCache();
			bitmapCache.init(bitmapSlots, bitmapWidth, bitmapHeight);
		}
	}
	
	public void resetCaches(){
		synchronized (this.renderExecutor) {
			// Drops queued renders but not the one running, which may still push its request into
			// the old slot pool.
			this.renderExecutor.getQueue().clear();
		}
		synchronized (this.slotPool) {
			// A fresh allocator forgets every slot mapping; the bitmaps remain and are overwritten
			// on reuse.
			this.slotPool = new SlotAllocator(bitmapSlots);
		}
		synchronized (this.pageCache) {
			this.pageCache = new RecentBuffer(pageCacheSize);
		}
	}
	
	/** Render the specified cache slot to the drawing rectangle */
	public void renderScaled(Canvas canvas, int slot, float scale, int left, int top) {
		// Locks the cache so a draw does not overlap cacheBitmap from the render thread.
		synchronized (this.bitmapCache) {
			this.bitmapCache.render(canvas, slot, scale, left, top);
		}
	}
	
	/** Render the specified cache slot to the drawing rectangle */
	public void renderAt(Canvas canvas, int slot, int left, int top) {
		synchronized (this.bitmapCache) {
			this.bitmapCache.render(canvas, slot, left, top);
		}
	}

	/** Called after a scroll to update any pages in viewport */
	public void renderVisible(Rect currentView) {		
		Object[] slots = this.slotPool.getItems();
		for (int i = 0; i < slots.length; i++) {
			RenderRequest curRequest = (RenderRequest) slots[i];

			
			if (curRequest != null) {
				PDFPageView pageView = viewer.getPageManager().getPageView(curRequest.pageIndex);
				// Rerender slot if visible
				Rect pageOnScreen = new Rect(curRequest.bounds);
				// bounds are page-relative, so they are shifted by the page view's position before
				// testing against the viewport.
				pageOnScreen.offset(pageView.getLeft(), pageView.getTop());
				if (Rect.intersects(pageOnScreen, currentView)) {
					curRequest.dirty = true;
					submitRender(curRequest, pageView);
				}
			}
		}		
		
	}
	
	/** Put request back slot group to be used on another page */
	public void returnRequest(RenderRequest recycleRequest) {
		this.slotPool.moveToEnd(recycleRequest);
	}

	/** 
	 * Called by the page view when it needs a new image cached for drawing.
	 * Note - could be called multiple times for same index
	 */
	public void submitRender(RenderRequest request, PDFPageView pageView) {
		// A single worker thread, so renders run one by one in submit order; duplicate submits for
		// a request are allowed, and run skips them if the request is clean and cached.
		this.renderExecutor.submit(new RenderTask(request, pageView));
	}

	public void resetPageCache() {
		synchronized (this.pageCache) {
			this.pageCache = new RecentBuffer(pageCacheSize);
		}
	}

	@Override
	public void documentOpened() {
		this.resetCaches();
	}

	@Override
	public void documentSaved(String filename) {
	}
	
	public void rerenderCached(){
		Object[] cachedRequests = this.slotPool.getItems();
	
		for (int i = 0; i < cachedRequests.length; i++) {
			RenderRequest request = (RenderRequest) cachedRequests[i];
			
			if (request != null){
				PDFPageView pageView = viewer.getPageManager().getPageView(request.pageIndex);
				request.dirty = true;
				submitRender(request, pageView);
			}
		}
	}

	/** Clears the page cache and re-renders all cached requests */
	public void clearAndRerender() {
		
		synchronized (this.pageCache) {
			this.pageCache = new RecentBuffer(pageCacheSize);
		}
		Object[] cachedRequests = this.slotPool.getItems();

		for (int i = 0; i < cachedRequests.length; i++) {
			RenderRequest request = (RenderRequest) cachedRequests[i];

			if (request != null){
				PDFPageView pageView = viewer.getPageManager().getPageView(request.pageIndex);
				request.dirty = true;
				submitRender(request, pageView);
			}
		}
	}
	
	public synchronized Object[] getCachedRequests(){
		synchronized(this.slotPool){
			return this.slotPool.getItems();
		}
	}

	@Override
	public void zoomChanged(float zoom) {
		// Queued renders are for the old zoom; the running task is not stopped.
		this.renderExecutor.getQueue().clear();
	}
	
	/** 
	 * Runnable instance that runs to render a page into available cache slot not being drawn in UI thread.
	 * Instance also handles a cache of recently used Pictures
	 * Slot is managed by this runnable. Slot is pulled from slot source and put back in.
	 */
	private class RenderTask implements Runnable {
		/** Request we are fulfilling */
		RenderRequest request;
		/** Page to get image data to render */
		PDFPageView pageView;
		
		/**
		 * Render the given page to a free slot
		 * @param request 
		 * @param pageView
		 */
		public RenderTask(RenderRequest request, PDFPageView pageView) {
			this.request = request;
			this.pageView = pageView;
		}
		
		/**
		 * Draw any annotations for this page on the canvas.
		 * 
		 * @param renderCanvas
		 */
		private void drawAnnotations(Canvas renderCanvas) {
			Vector<Annotation> annotations;
			try {
				// Maps page space to device space using rotation and crop box, then offsets by the
				// display origin, so annotation rectangles line up with the page drawing.
				Matrix ctm = PdfNumbers.pageMatrix(pageView.getPage().getPageRotation(), pageView.getPage().getCropBox().width(), pageView.getPage().getCropBox().height()).matrix;
				renderCanvas.concat(ctm);
				renderCanvas.translate(-pageView.getPage().getDisplayX(), -pageView.getPage().getDisplayY());
	
				annotations = pageView.getPage().getAnnotations();
				for (Annotation curAnnotation : annotations) {
					// Form widgets other than signatures and rendered annotations are painted into
					// the bitmap; other annotations go to the view through loadAnnotations.
					if ((curAnnotation instanceof WidgetAnnotation && (!(curAnnotation instanceof SignatureWidget))) || (curAnnotation instanceof RenderedAnnotation)){
						int canvasState = renderCanvas.save();
						// The rectangle is in page space (y up); the picture has its origin at the
						// rectangle's upper left corner, y down.
						RectF bounds = curAnnotation.getRectangle();
						renderCanvas.translate(bounds.left, bounds.bottom);
						renderCanvas.scale(1, -1);
	
						// True will always render the appearance stream, hiding any changes made to form fields.
						// False will render our custom stuff which allows us to render changes.
						curAnnotation.paint(renderCanvas, false);
						// Restoring to the saved count undoes this annotation's translate before
						// the next one.
						renderCanvas.restoreToCount(canvasState);
					}
				}
			}
			catch (PDFException e) {
				Log.e("Exception", Log.getStackTraceString(e));
			}
		}
		
		/** Evaluate visibility of current page against containing scroll view */
		private boolean isVisible() {
			ZoomScrollView scrollView = pageView.getViewer().getScrollView();
			Rect pageOnScreen = new Rect();
			pageView.getHitRect(pageOnScreen);

			Rect pageInView = new Rect(request.bounds);
			pageInView.offset(pageOnScreen.left, pageOnScreen.top);
			
			Rect currentView = new Rect();
			scrollView.getDrawingRect(currentView);
			
			return (Rect.intersects(currentView, pageInView));
		}

		/**
		 * Collects the page's annotations that aren't form widgets, plus signature widgets
		 */
		private void loadAnnotations(){
			Vector<Annotation> annots;
			Vector<Annotation> annotationList = new Vector<Annotation>();
			try {
				annots = pageView.getPage().getAnnotations();
				if (annots != null && annots.size() > 0) {
					for (int i = 0; i < annots.size(); i++) {
						if (annots.get(i) instanceof SignatureWidget){
							annotationList.add(annots.get(i));
						}
						else if (annots.get(i) instanceof WidgetAnnotation) {
							// Widgets and all form fields are handled separated.
						} else {
							annotationList.add(annots.get(i));
						}
					}
				} else {
					// A null list, not an empty one, is stored when the page has no annotations or
					// reading them fails.
					annotationList = null;
				}
			} catch (Exception exception) {
				Log.e("exception", Log.getStackTraceString(exception));
				annotationList = null;
			}
			pageView.setAnnots(annotationList);
			pageView.postInvalidate();
		}
		
		/** Search for a free slot */
		private int findFreeSlot() {
			Object[] slots = slotPool.getItems();
			// Each request's slot marks the used array; slot must be in 0 to bitmapSlots-1, and a
			// -1 slot would throw.
			int usedPool[] = new int[bitmapSlots];
			
			for (int i = 0; i < slots.length; i++) {

				if (slots[i] != null) {
					usedPool[((RenderRequest) slots[i]).getSlot()] = 1;
				}
			}
			
			int freeSlot = -1;
			
			for (int i = 0; i < usedPool.length; i++) {
				// Returns the lowest unused index, or -1 if all are used, which getCachingBitmap
				// would then reject.
				if (usedPool[i] != 1) {
					freeSlot = i;
					break;
				}

			}
			
			return freeSlot;
		}
		
		private IndexedObject renderPicture(){
			IndexedObject newPicture;
			try {
				PictureRecorder page = (PictureRecorder) pageView.getPage().getIPicture();
					
				newPicture = new IndexedObject(page, pageView.getPage().getPageIndex());
			}
			catch (Throwable exception) {
				Log.e("error", Log.getStackTraceString(exception));
				int width = (int) pageView.getPage().getDisplayWidth();
				int height = (int) pageView.getPage().getDisplayHeight();
				
				Picture errorPicture = new Picture();
				
				
				Canvas canvas = errorPicture.beginRecording(width, height);
				
				Paint bgPaint = new Paint();
				bgPaint.setColor(Color.WHITE);
				bgPaint.setStyle(Paint.Style.FILL);
				
				// Draw white background
				canvas.drawRect(0, 0, width, height, bgPaint);
				
				Paint textPaint = new Paint();
				textPaint.setColor(Color.RED);
				textPaint.setTextSize(22);
				textPaint.setAntiAlias(true);
				
				String errorText1 = "Error Loading:";
				
				// getMessage may be null, so toString is used instead to avoid a null text draw.
				String errorMessage = null;
				if (exception.getMessage() == null){
					errorMessage = exception.toString();
				}
				else {
					errorMessage = exception.getMessage();
				}
				// create a bounding rectangle
				Rect bounds1 = new Rect();
				Rect bounds2 = new Rect();
				
				textPaint.getTextBounds(errorText1, 0, errorText1.length(), bounds1);
				textPaint.getTextBounds(errorMessage, 0, errorMessage.length(), bounds2);
				
				int x1 = (width / 2) - (bounds1.width() / 2);
				int x2 = (width / 2) - (bounds2.width() / 2);
				
				// Centers the two lines as a block: the first baseline is half the total height
				// above center, the second one line below.
				int y1 = (height / 2) - (bounds1.height() / 2) - (bounds2.height() / 2);
				int y2 = y1 + bounds1.height();
				
				// Draw centered error message.
				canvas.drawText(errorText1, x1, y1, textPaint);
				canvas.drawText(errorMessage, x2, y2, textPaint);
				
				errorPicture.endRecording();
				
				newPicture = new IndexedObject(errorPicture, pageView.getPage().getPageIndex());
			}
			
			return newPicture;
		}
		
		@Override
		public void run() {
			IndexedObject returned = null;

			// Load up any widgets, form fields, etc for the page.
			if (!pageView.isAnnotsInited()){
				// Annotations load even for requests that are then skipped, so the view gets them
				// once per page.
				loadAnnotations();
			}
			
			/** Render operation should only take place if cache is out of date or it's not in cache */
			if (request == null || (request.getSlot() != -1 && request.dirty == false)) {
				return;
			}
			
			if (!isVisible()){
				return;
			}
			
			// The page cache holds one Picture per page; a hit moves it to the end so it is
			// evicted last.
			synchronized (pageCache) {
				Object[] cached = pageCache.getItems();
				for (Object object : cached) {
					if (object != null) {
						IndexedObject indexedObject = (IndexedObject) object;
						if (indexedObject.index == request.pageIndex) {
							returned = indexedObject;
							break;
						}
					}
				}
			
				if (returned == null){
					long t1 = System.currentTimeMillis();
					returned = renderPicture();
					pageCache.pushItem(returned);
					
					long t2 = System.currentTimeMillis();
					long timeToConvert = t2 - t1;
				}
				else {
					pageCache.moveToEnd(returned);
				}
			}
				
			/** Slot to use */
			int freeSlot = -1;
			
			// Search for a free slot
			if (slotPool.isFull()) {
				// All slots allocated. 
				freeSlot = slotPool.takeFreeSlot();
			}
			else {
				freeSlot = findFreeSlot();
			}
			
			Bitmap bm = bitmapCache.getCachingBitmap(freeSlot);

			// Render data to cache
			Canvas bufferCanvas = new Canvas(bm);
			// Translate before scale: bounds are already in zoomed pixels, and the scale then
			// turns PDF points into those pixels.
			bufferCanvas.translate(-request.bounds.left, -request.bounds.top);
			bufferCanvas.scale(request.scale, request.scale);
			
			if (returned.value instanceof Picture){
				((Picture) returned.value).draw(bufferCanvas);
			}
			else if (returned.value instanceof PictureRecorder){
				long t1 = System.currentTimeMillis();
				((PictureRecorder) returned.value).draw(bufferCanvas);
				
				long t2 = System.currentTimeMillis();
				long timeToConvert = t2 - t1;
			}
			drawAnnotations(bufferCanvas);	
				
			synchronized (bitmapCache) {
				bitmapCache.cacheBitmap(bm, freeSlot);
			}
			
			/** Mark this section as rendered */
			synchronized (slotPool) {
				request.setSlot(freeSlot);
				slotPool.pushItem(request);
			}
			
			// dirty is cleared only after the bitmap holds the new content, so a resubmit during
			// rendering is not dropped.
			request.dirty = false;
			pageView.postInvalidate(request.bounds.left, request.bounds.top, request.bounds.right, request.bounds.bottom);
		}
	}
}
