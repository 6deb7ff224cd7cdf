/*
 * Runs both cache implementations through the same steps: init for two 8 by 8 slots, erase each
 * slot's caching bitmap to its own colour and cache it, then render both slots onto one canvas and
 * sample pixels. NATIVE graphics mode lets the pixels drawn on the canvas be read back.
 */
package com.solvalio.android.pdf.nativ;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solvalio.viewer.cache.RenderCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Tiles cached in two slots of the same working bitmap come back each as it was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBitmapCacheTest {

	@Test
	public void slotsKeepTheirTiles() {
		for (RenderCache cache : new RenderCache[] { new NativeBitmapCache22(), new NativeBitmapCache21() }) {
			assertEquals(1, cache.init(2, 8, 8));
			for (int slot = 0; slot < 2; slot++) {
				Bitmap tile = cache.getCachingBitmap(slot);
				// Distinct colours show whether caching slot 1 overwrote slot 0 in the shared
				// working bitmap.
				tile.eraseColor(slot == 0 ? Color.RED : Color.BLUE);
				cache.cacheBitmap(tile, slot);
			}
			Bitmap screen = Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			cache.render(canvas, 0, 0, 0);
			// Blue at both x 12 and x 22 is more than 8 pixels apart, so this call draws the tile
			// wider than its own 8 pixels.
			cache.render(canvas, 1, 2f, 4, 0);
			assertEquals(Color.RED, screen.getPixel(4, 4));
			assertEquals(Color.BLUE, screen.getPixel(12, 4));
			assertEquals(Color.BLUE, screen.getPixel(22, 4));
		}
	}
}
