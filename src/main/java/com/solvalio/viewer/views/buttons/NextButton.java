/*
 * Provides the next icon for an IconButton. The size chosen from pageGap by the base class picks
 * which classpath image gets decoded. This happens once at construction and again whenever
 * onMeasure picks a different size.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class NextButton extends IconButton {

	public NextButton(Context context) {
		super(context);
	}

	public NextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each call decodes a fresh bitmap and does not reuse an earlier one. This method runs during
	 * the superclass constructor, so it must not rely on fields of this class.
	 */
	@Override
	protected Bitmap getCustomDrawable(int size) {
        Bitmap b = null;
        
        switch (size) {
        case 24:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next24.png")); 
        	break;
        case 30:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next30.png"));
        	break;
        case 40:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next40.png"));
        	break;
        case 50:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next50.png"));
        	break;
        case 60:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next60.png"));
        	break;
        case 70:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next70.png"));
        	break;
        case 80:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next80.png"));
        	break;
        // Sizes outside 24, 30, 40, 50, 60, 70 and 80 fall back to the next50 image.
        default:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/next50.png"));
        	break;
        }
        
        return b;
	}
	
}
