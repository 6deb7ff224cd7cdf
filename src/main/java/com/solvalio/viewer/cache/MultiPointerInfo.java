/*
 * Multi-touch variant of PointerInfo that passes each pointer index straight to the wrapped
 * MotionEvent, instead of accepting only index 0, and reports the event's real pointer count.
 */
package com.solvalio.viewer.cache;

import android.view.MotionEvent;

/**
 * Extension of PointerInfo that provides support for multi-touch
 * 
 * @see PointerInfo
 */
public class MultiPointerInfo extends PointerInfo {
	protected MultiPointerInfo(MotionEvent event) {
		super(event);
	}
	
	@Override
	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
	
	@Override
	public int getPointerCount() {
		return event.getPointerCount();
	}
	
	@Override
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}
	
	@Override
	public int getPointerId(int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}
}
