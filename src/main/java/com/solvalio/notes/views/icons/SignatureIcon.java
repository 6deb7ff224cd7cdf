/*
 * TintedButton subclass that contributes only its icon image and size list; both constructors pass
 * straight through to the superclass.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.buttons.TintedButton;

public class SignatureIcon extends TintedButton {

	public SignatureIcon(Context context) {
		super(context);
	}	
	
	public SignatureIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int sizePixels){
		// Fetches the "signature" image at the given pixel size through Utils.loadImage, with this
		// class passed as the loading reference.
		return Utils.loadImage("signature", sizePixels, getContext(), SignatureIcon.class);
	}

	@Override
	protected int[] getIconSizes() {
		// Returns the inherited iconSizesExp array as its size list.
		return iconSizesExp;
	}	
}
