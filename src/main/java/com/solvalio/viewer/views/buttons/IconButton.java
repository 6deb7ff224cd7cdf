/*
 * Base class for square image buttons whose edge length comes from PdfViewController.pageGap. Each
 * constructor picks an icon size from getIconSizes through Utils.nearestSize and sets the bitmap
 * returned by the subclass's getCustomDrawable. onMeasure repeats that pick and reloads the bitmap
 * only when the chosen size has changed, so a new pageGap shows up on the next layout pass.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.controller.PdfViewController;

public abstract class IconButton extends ImageButton {

	private static int[] defaultIconSizes = new int[] { 24, 30, 40, 50, 60, 70, 80 };
	public static int[] iconSizesExp = { 20, 24, 30, 35, 40, 46, 50, 60, 70, 80, 93, 106 };
	
	/**
	 * Called from inside the constructors, so implementations run before subclass fields are
	 * initialised.
	 */
	protected abstract Bitmap getCustomDrawable(int size);

	protected int[] getIconSizes() {
		return defaultIconSizes;
	}
	
	private int iconSize;
	
	public IconButton(Context context) {
		super(context);
		
		// Stored so that onMeasure can skip decoding again when the size is unchanged.
		iconSize = Utils.nearestSize(getContext(), PdfViewController.pageGap, getIconSizes()); 
        setImageBitmap(getCustomDrawable(iconSize));
	}
	
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		iconSize = Utils.nearestSize(getContext(), PdfViewController.pageGap, getIconSizes()); 
        setImageBitmap(getCustomDrawable(iconSize));
	}

	@Override
	public void draw(Canvas canvas) {
		// On special devices drawing holds Utils.drawLock, so it runs one at a time with any other
		// code that holds the same lock.
		if (Utils.isSpecialDevice()){
			synchronized (Utils.drawLock) {
				super.draw(canvas);		
			}
		} else {
			super.draw(canvas);		
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		{
	        int size = Utils.nearestSize(getContext(), PdfViewController.pageGap, getIconSizes());
        	if (size != iconSize) {
        		iconSize = size;
                setImageBitmap(getCustomDrawable(iconSize));
        	}
		}
		int btnSize = Utils.dpToPx(PdfViewController.pageGap, getContext());
		// Both specs are forced to EXACTLY, so the parent's constraints are ignored and the button
		// is always square.
		int measureSpec = MeasureSpec.makeMeasureSpec(btnSize, MeasureSpec.EXACTLY);
		
		super.onMeasure(measureSpec, measureSpec);
	}
}
