package com.solvalio.viewer.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The shown code gives no contract beyond these signatures; pageID, zoompercent and rotation pass
 * straight to implementations.
 */
public interface RenderCache {
	int init(int timesToCache, int pageWidth, int pageHeight);
	Bitmap getCachingBitmap(int id);
	void cacheBitmap(Bitmap image, int id);
	void render(Canvas canvas, int pageID, float scalex, int zoompercent, int rotation);
	void render(Canvas canvas, int pageID, int zoompercent, int rotation);
}
