package com.solvalio.android.pdf.nativ;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.solvalio.viewer.cache.RenderCache;

import java.nio.ByteBuffer;

/**
 * Keeps the tiles' pixels outside the Java heap, in one direct buffer per slot. Tiles are drawn
 * into one working bitmap, copied into their slot's buffer by cacheBitmap, and copied back into
 * a display bitmap to be drawn. The store is one per process, as PageRenderer inits it once for
 * all its instances.
 */
public class NativeBitmapCache22 implements RenderCache {
	private static ByteBuffer[] slots;
	private static Bitmap working;
	private static Bitmap display;
	private Matrix drawMatrix = new Matrix();

	public static boolean isNativeAvailable() {
		return true;
	}

	@Override
	public int init(int slotCount, int width, int height) {
		try {
			working = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			display = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			slots = new ByteBuffer[slotCount];
			for (int i = 0; i < slotCount; i++) {
				// A slot matches working's byte count at 2 bytes a pixel, e.g. 131072 bytes for a
				// 256 x 256 tile, half of what NativeBitmapCache21 needs.
				slots[i] = ByteBuffer.allocateDirect(working.getByteCount());
			}
			return 1;
		} catch (OutOfMemoryError e) {
			// Returns -1 on failure. The bitmaps made before the error stay allocated.
			slots = null;
			return -1;
		}
	}

	@Override
	public Bitmap getCachingBitmap(int slot) {
		return working;
	}

	@Override
	public void cacheBitmap(Bitmap image, int slot) {
		// copyPixelsToBuffer writes from the buffer's position and advances it, so without the
		// rewind a second copy into the slot would not fit.
		slots[slot].rewind();
		// image must not hold more bytes than working, or the copy throws.
		image.copyPixelsToBuffer(slots[slot]);
	}

	@Override
	public void render(Canvas canvas, int slot, float scale, int left, int top) {
		drawMatrix.reset();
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
		slots[slot].rewind();
		// copyPixelsFromBuffer also reads from the position, hence the rewind before it.
		display.copyPixelsFromBuffer(slots[slot]);
		canvas.drawBitmap(display, drawMatrix, null);
	}
}
