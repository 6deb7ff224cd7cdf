/*
 * Icon button based on IconButton that decodes its PNG from the classpath for each requested pixel
 * size. It keeps the superclass's getIconSizes, and both constructors simply delegate to the
 * superclass.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.solvalio.viewer.views.buttons.IconButton;

public class SaveIcon extends IconButton {

	public SaveIcon(Context context) {
		super(context);
	}	

	public SaveIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int sizePixels){
		// Only the seven exact sizes from 24 to 80 pick their own file, such as 60 giving
		// /images/save60.png; no nearest match is sought, so 75 does not map to 70 or 80. Each
		// call decodes a fresh Bitmap from the stream of a resource path resolved from the
		// classpath root.
		switch(sizePixels){
		case 24:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save24.png"));
		case 30:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save30.png"));
		case 40:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save40.png"));
		case 50:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save50.png"));
		case 60:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save60.png"));
		case 70:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save70.png"));
		case 80:
			return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save80.png"));
		}
		// Other sizes fall back to the 50px image
		return BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save50.png"));
	}

}
