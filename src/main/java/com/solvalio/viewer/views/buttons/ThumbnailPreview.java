/*
 * Gives an IconButton subclass its icon by decoding a size-specific PNG from the classpath, with
 * unlisted sizes using the 50 image.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class ThumbnailPreview extends IconButton {

    public ThumbnailPreview(Context context) {
        super(context);
    }

    public ThumbnailPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the file by exact match on size, so only 24, 30, 40, 50, 60, 70 and 80 get their own
     * images. Any other value, such as 45, loads the 50 image and is not scaled or rounded to the
     * nearest size.
     */
    @Override
    protected Bitmap getCustomDrawable(int size) {
		Bitmap image = null;
		switch (size) {
		case 24:
			// The leading slash makes the path resolve from the classpath root rather than from
			// this class's package.
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev24.png"));
			break;
		case 30:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev30.png"));
			break;
		case 40:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev40.png"));
			break;
		case 50:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev50.png"));
			break;
		case 60:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev60.png"));
			break;
		case 70:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev70.png"));
			break;
		case 80:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev80.png"));
			break;
		default:
			image = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/tsprev50.png"));
			break;
		}

		return image;
	}

}
