/*
 * Draws a hideable annotation with a thin dashed rectangle around its bounds, on top of whatever
 * the parent draws.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.viewer.views.PDFPageView;

public class DashedBoxComponent extends AnnotComponentHideable {

	private Paint dashPaint =  new Paint();
	
	public DashedBoxComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
		dashPaint.setStrokeWidth(1);
		dashPaint.setStyle(Paint.Style.STROKE);
		// Dashes are 4 pixels on and 2 off, starting at the start of the pattern.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{4,2}, 0));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Saving before the parent's draw and restoring after it undoes any canvas transform the
		// parent leaves behind.
		int save = canvas.save();
		
		super.onDraw(canvas);
		
		canvas.restoreToCount(save);
		
		// The 1-pixel inset keeps the 1-wide stroke inside the bounds; a 100x40 component strokes
		// from (1,1) to (99,39).
		canvas.drawRect(1, 1, getBounds().width() - 1, getBounds().height() - 1, dashPaint);
	}
}
