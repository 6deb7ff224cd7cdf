package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.viewer.cache.RenderCache;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Keeps the tiles' pixels outside the Java heap as ARGB values, one direct buffer per slot, moved
 * row by row through getPixels and setPixels. Tiles are drawn into one working bitmap and shown
 * through a display bitmap. The store is one per process, as PageRenderer inits it once for all
 * its instances.
 */
public class NativeBitmapCache21 implements RenderCache {
	private static IntBuffer[] slots;
	private static Bitmap working;
	private static Bitmap display;
	private static int[] row;
	private Matrix drawMatrix = new Matrix();

	public static boolean isNativeAvailable() {
		// Always true: the store uses direct buffers, with no native library to load.
		return true;
	}

	@Override
	public int init(int slotCount, int width, int height) {
		try {
			// Both bitmaps are RGB_565, but slots hold ARGB ints at 4 bytes a pixel, e.g. 262144
			// bytes per slot for a 256 x 256 tile.
			working = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			display = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			row = new int[width];
			slots = new IntBuffer[slotCount];
			for (int i = 0; i < slotCount; i++) {
				slots[i] = ByteBuffer.allocateDirect(width * height * 4).asIntBuffer();
			}
			return 1;
		} catch (OutOfMemoryError e) {
			// Returns -1 on failure. The bitmaps and row made before the error stay allocated.
			slots = null;
			return -1;
		}
	}

	@Override
	public Bitmap getCachingBitmap(int slot) {
		// All slots share the one working bitmap, so a tile must go through cacheBitmap before the
		// next one is drawn into it.
		return working;
	}

	@Override
	public void cacheBitmap(Bitmap image, int slot) {
		IntBuffer buffer = slots[slot];
		buffer.rewind();
		// image must be exactly init's width wide and no taller than init's height, or put
		// overflows the slot.
		for (int y = 0; y < image.getHeight(); y++) {
			image.getPixels(row, 0, row.length, 0, y, row.length, 1);
			buffer.put(row);
		}
	}

	@Override
	public void render(Canvas canvas, int slot, float scale, int left, int top) {
		drawMatrix.reset();
		// preScale then preTranslate moves in tile units first and then scales, so the tile lands
		// at (left * scale, top * scale).
		drawMatrix.preScale(scale, scale);
		drawMatrix.preTranslate(left, top);
		draw(canvas, slot);
	}

	@Override
	public void render(Canvas canvas, int slot, int left, int top) {
		drawMatrix.reset();
		drawMatrix.preTranslate(left, top);
		draw(canvas, slot);
	}

	private void draw(Canvas canvas, int slot) {
		// display and row are static, shared by every instance.
		IntBuffer buffer = slots[slot];
		buffer.rewind();
		for (int y = 0; y < display.getHeight(); y++) {
			buffer.get(row);
			display.setPixels(row, 0, row.length, 0, y, row.length, 1);
		}
		canvas.drawBitmap(display, drawMatrix, null);
	}
}
