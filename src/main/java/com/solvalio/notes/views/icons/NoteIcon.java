/*
 * Extends TintedButton only to give it its icon bitmap and size list; both constructors forward to
 * the superclass.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.buttons.TintedButton;

public class NoteIcon extends TintedButton {

	public NoteIcon(Context context) {
		super(context);
	}	
	
	public NoteIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected Bitmap getCustomDrawable(int sizePixels){
		// Loads the "note" image through Utils.loadImage at the requested size, passing the
		// context and this class.
		return Utils.loadImage("note", sizePixels, getContext(), NoteIcon.class);
	}

	@Override
	protected int[] getIconSizes() {
		// Takes its sizes from the inherited iconSizesExp array.
		return iconSizesExp;
	}

}
