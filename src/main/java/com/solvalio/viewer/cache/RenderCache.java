package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Store of the rendered tile bitmaps, one per slot: a tile is drawn into getCachingBitmap(slot),
 * kept by cacheBitmap, and drawn onto the page at (left, top), scaled or not, by render.
 */
public interface RenderCache {
	int init(int slots, int width, int height);
	Bitmap getCachingBitmap(int slot);
	void cacheBitmap(Bitmap image, int slot);
	void render(Canvas canvas, int slot, float scale, int left, int top);
	void render(Canvas canvas, int slot, int left, int top);
}
