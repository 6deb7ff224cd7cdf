/*
 * Callout annotation layered on the line annotation: both constructors defer to the parent, and
 * the fields hold only defaults such as 10-unit insets and an empty dash pattern.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.Callout;

public class CalloutAnnotation extends LineAnnotation implements Callout {

	private int leaderStyle;
	private int lineStyle = 4;
	private float[] dashPattern  = new float[0];
	private float horizontalInset = 10F;
	private float verticalInset = 10F;
	private RectF textBounds;

	public CalloutAnnotation(float verticalPosition) {
		super(verticalPosition);
	}
	
	public CalloutAnnotation(String subType) {
		super(subType);
	}
}
