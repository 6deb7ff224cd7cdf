package com.solvalio.android.drawing;

import android.graphics.DashPathEffect;

/**
 * Dash pattern of a stroke: alternating on and off lengths, starting at the given phase.
 */
public class DashEffect extends DashPathEffect {

	public DashEffect(float[] intervals, float phase) {
		// The intervals must hold an even number of entries, at least two, as DashPathEffect
		// requires.
		super(intervals, phase);
	}
}
