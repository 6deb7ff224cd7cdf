package com.solvalio.viewer.cache;

import android.graphics.Rect;

public class RenderRequest {
	/** Index of page this request applies to */
	public int pageIndex;
	/** Bounds to render to inside page. Uses page coordinates at current zoom level */
	public Rect bounds;
	/** Factor to convert from PDF points to Screen pixels */
	public float scale;
	/** True if this slot is out of date */
	public boolean dirty;
	/** Index in the slot pool where the request is cached, -1 if none */
	private int slot;
	/** Is this request visible */
	public boolean visible;
	
	public RenderRequest(int page, Rect bounds, float scale) {
		this.pageIndex = page;
		this.bounds = bounds;
		this.scale = scale;
		this.dirty = false;
		// -1 means no slot is held, and RenderTask renders only when the slot is -1 or the request
		// is dirty.
		this.slot = -1;
		this.visible = false;
	}

	/**
	 * The slot is read and written from the render thread and the UI thread, so access is
	 * synchronized.
	 */
	public synchronized int getSlot() {
		return this.slot;
	}

	public synchronized void setSlot(int slot) {
		this.slot = slot;
	}
	
}
