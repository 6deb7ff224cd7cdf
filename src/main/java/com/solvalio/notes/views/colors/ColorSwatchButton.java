/*
 * Shows a colour choice as a small rounded swatch sized for a TableRow. Its default background is
 * a vertical white-to-gray gradient, and setColor tints it by multiplying in the chosen colour.
 * setNoColor swaps in a second, cached picture: the same untinted gradient crossed by a red X. The
 * noColor flag records which background is showing, so a later setColor can switch back to the
 * gradient before tinting it.
 */
package com.solvalio.notes.views.colors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TableRow;

import com.solvalio.viewer.cache.Utils;

public class ColorSwatchButton extends Button {

	/**
	 * Last value given to setColor; setNoColor leaves it untouched, so getColor still returns the
	 * previous colour after a switch to no-colour.
	 */
	private int color;
	/**
	 * Gradient background built in init and tinted by setColor; it must exist before setColor
	 * runs.
	 */
	PaintDrawable mDrawable = null;
	/**
	 * Built on the first setNoColor call and reused on every later call.
	 */
	PictureDrawable mNoColorDrawable = null;
	/**
	 * True while mNoColorDrawable is the background; setColor reads it to put mDrawable back.
	 */
	private boolean noColor = false;
	
	public ColorSwatchButton(Context context) {
		super(context);
		init(context);
	}
	
	public ColorSwatchButton(Context context, int color) {
		// Chains through the one-argument constructor so init creates mDrawable before setColor
		// applies a filter to it.
		this(context);
		setColor(color);
	}
	
	public ColorSwatchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context ctx) {
		
		// Swatch size in dp, converted to pixels; setNoColor repeats the same conversion so both
		// backgrounds match.
		int w = Utils.dpToPx(Utils.swatchWidth, getContext());
		int h = Utils.dpToPx(Utils.swatchHeight, getContext());
		
		// Fixed pixel width and height plus a 3dp margin on every side, as TableRow layout params.
		TableRow.LayoutParams params = new TableRow.LayoutParams(w, h);
		int pixelMargin = Utils.dpToPx(3, ctx);
		params.setMargins(pixelMargin, pixelMargin, pixelMargin, pixelMargin);
		setLayoutParams(params);
		
		mDrawable = new PaintDrawable();
		
		mDrawable.getPaint().setColor(Color.WHITE);
		mDrawable.setCornerRadius(1);
		mDrawable.setBounds(0, 0, w, h);
		// Start and end points share x = w/2 (20 for w = 40), so the shading runs only top to
		// bottom, white to gray.
		mDrawable.getPaint().setShader(new LinearGradient(w/2, 0, w/2, h, Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));
		
		setBackgroundDrawable(mDrawable);
		
	}
	
	public int getColor(){
		return color;
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public void setColor (int color) {
		
		// Restores the gradient first; otherwise the filter below would land on a drawable that is
		// not on screen.
		if (noColor) {
			noColor = false;
			setBackgroundDrawable(mDrawable);
		}
		
		this.color = color;
		// MULTIPLY scales each channel by the colour, so the white top shows the exact colour and
		// the gray bottom a darker shade.
		mDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		this.getBackground().invalidateSelf();
		invalidate();
	}
	
	public void setNoColor () {

		if (mNoColorDrawable == null) {
			
			Picture picture = new Picture();
			
			int w = Utils.dpToPx(Utils.swatchWidth, getContext());
			int h = Utils.dpToPx(Utils.swatchHeight, getContext());
			
			Canvas canvas = picture.beginRecording(w, h);
			
			// A fresh drawable with no colour filter, so the picture always shows the plain
			// gradient, whatever tint mDrawable carries.
			PaintDrawable drawable = new PaintDrawable();
			
			drawable.getPaint().setColor(Color.WHITE);
			drawable.setCornerRadius(1);
			drawable.setBounds(0, 0, w, h);
			drawable.getPaint().setShader(new LinearGradient(w/2, 0, w/2, h, Color.WHITE, Color.GRAY, Shader.TileMode.MIRROR));
			drawable.draw(canvas);
			
			Paint p = new Paint();
			
			p.setAntiAlias(true);
			p.setStrokeWidth(Utils.dpToPx(3, getContext()));
	        int lineStartX = Utils.dpToPx(2, getContext());
	        p.setColor(Color.RED);
	        
	        // Two lines, each 3dp wide, join opposite corners inset by 2dp and cross in an X.
	        canvas.drawLine(lineStartX, lineStartX, w - lineStartX, h - lineStartX, p);
	        canvas.drawLine(w - lineStartX, lineStartX, lineStartX, h - lineStartX, p);
			
			picture.endRecording();
				
			// Recording has ended, so the captured picture can be wrapped and drawn repeatedly.
			mNoColorDrawable = new PictureDrawable(picture);
		}
		
		noColor = true;
		setBackgroundDrawable(mNoColorDrawable);
	}
	
}
