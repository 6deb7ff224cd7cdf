/*
 * Icon button built on IconButton rather than TintedButton. It decodes its own PNG from the
 * classpath for each requested pixel size and does not override getIconSizes. Both constructors
 * pass straight through to the superclass.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.solvalio.viewer.views.buttons.IconButton;

public class NewDocIcon extends IconButton {

	public NewDocIcon(Context context) {
		super(context);
	}	

	public NewDocIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int sizePixels){
		// Only exact sizes pick a specific file, such as 30 giving /images/newdoc30.png; no
		// rounding happens, so 90 does not drop to the 80 image. Each call decodes a new Bitmap
		// with BitmapFactory.decodeStream from a resource path resolved against the classpath
		// root, because the path starts with a slash.
		switch(sizePixels){
		case 24:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc24.png"));
		case 30:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc30.png"));
		case 40:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc40.png"));
		case 50:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc50.png"));
		case 60:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc60.png"));
		case 70:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc70.png"));
		case 80:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc80.png"));
		}
		// Other sizes fall back to the 50px image
		return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc50.png"));
	}

}
