/*
 * Keeps one RGB_565 bitmap per slot in a Java array. Callers draw straight into the bitmap that
 * getCachingBitmap returns, so cacheBitmap has nothing to store, and render copies a slot onto a
 * canvas.
 */
package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * A standard Java array caching implementation
 */
public class BitmapArrayCache implements RenderCache {
	private Bitmap[] bitmaps;
	/**
	 * Both render calls reuse this matrix and reset it from the unchanged identity baseMatrix each
	 * time.
	 */
	private Matrix drawMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix();

	@Override
	public void cacheBitmap(Bitmap bmp, int slot) {
		// Data wrote directly into cache. Do nothing.
	}

	@Override
	public Bitmap getCachingBitmap(int slot) {
		return this.bitmaps[slot];
	}

	@Override
	public int init(int slots, int width, int height) {
		bitmaps = new Bitmap[slots];
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}
		return 1;
	}

	@Override
	public void render(Canvas canvas, int slot, float scale, int left, int top) {
		drawMatrix.set(baseMatrix);
		drawMatrix.preScale(scale, scale);
		// Pre-applying means the offset is applied before the scale: with left 10 and scale 2,
		// bitmap x 0 lands at canvas x 20.
		drawMatrix.preTranslate(left, top);
		canvas.drawBitmap(bitmaps[slot], drawMatrix, null);
	}

	@Override
	public void render(Canvas canvas, int slot, int left, int top) {
		drawMatrix.set(baseMatrix);
		drawMatrix.preTranslate(left, top);
		canvas.drawBitmap(bitmaps[slot], drawMatrix, null);
	}
}
