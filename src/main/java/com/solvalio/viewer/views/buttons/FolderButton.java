/*
 * Provides the folder icon for a plain IconButton. The base class chooses the size from pageGap
 * and asks for the bitmap through getCustomDrawable, both at construction and during measuring.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class FolderButton extends IconButton {

	public FolderButton(Context context) {
		super(context);
	}

	public FolderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs from the IconButton constructor before this class finishes constructing, so it must not
	 * depend on instance fields. Each of the seven listed sizes decodes its matching classpath PNG
	 * afresh on every call.
	 */
	@Override
	protected Bitmap getCustomDrawable(int size) {
        Bitmap b = null;
        
        switch (size) {
        case 24:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder24.png")); 
        	break;
        case 30:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder30.png"));
        	break;
        case 40:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder40.png"));
        	break;
        case 50:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder50.png"));
        	break;
        case 60:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder60.png"));
        	break;
        case 70:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder70.png"));
        	break;
        case 80:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder80.png"));
        	break;
        // An unlisted size such as 20 or 93 falls back to the folder50 image.
        default:
        	b = BitmapFactory.decodeStream(this.getClass().getResourceAsStream("/images/folder50.png"));
        	break;
        }
        
        return b;
	}
}
