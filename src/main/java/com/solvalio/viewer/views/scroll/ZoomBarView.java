/*
 * Light-grey bar whose width is the page width times the zoom and whose height is 2 times the
 * zoom, whatever the parent allows. zoomChanged stores the new factor and asks for a new layout so
 * the size is measured again.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ZoomBarView extends View {

	private float zoom, pageWidth;

	private Paint paint;

	public ZoomBarView(Context context, float scale, float pgWidth) {
		super(context);

		zoom = scale;
		pageWidth = pgWidth;
		
		paint = new Paint();
		paint.setColor(0xffeeeeee);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, a page width of 600 at zoom 1.5 measures 900 by 3 pixels.
		setMeasuredDimension((int) (pageWidth*zoom), (int) (2 * zoom));
	}

	public void zoomChanged(float newZoom) {
		zoom = newZoom;

		requestLayout();
	}

}
