/*
 * Provides the tsnext icon for an IconButton. The size that IconButton derives from pageGap
 * selects which of several classpath images gets decoded. This happens when the button is built
 * and again whenever measuring picks a new size.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class TsNextButton extends IconButton {

	public TsNextButton(Context context) {
		super(context);
	}

	public TsNextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Decodes a new bitmap on every call. It runs from the superclass constructor, so it must not
	 * touch instance fields of this class.
	 */
	@Override
	protected Bitmap getCustomDrawable(int size) {
        Bitmap b = null;
        
        switch (size) {
        case 24:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext24.png")); 
        	break;
        case 30:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext30.png"));
        	break;
        case 40:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext40.png"));
        	break;
        case 50:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext50.png"));
        	break;
        case 60:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext60.png"));
        	break;
        case 70:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext70.png"));
        	break;
        case 80:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext80.png"));
        	break;
        // Any size other than 24, 30, 40, 50, 60, 70 or 80 falls back to the tsnext50 image.
        default:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/tsnext50.png"));
        	break;
        }
        
        return b;
	}
	
}
