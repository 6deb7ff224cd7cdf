package com.solvalio.viewer.cache;

import android.view.MotionEvent;

/**
 * Class to provide access to touch pointer data from a single interface.
 * Will use multi-touch fields where the platform supports them, single
 * touch ones otherwise.
 */
public class PointerInfo {
	/**
	 * The wrapped event; every accessor reads it live, so this object reflects whatever state the
	 * event holds when asked.
	 */
	protected MotionEvent event;

	protected PointerInfo(MotionEvent event) {
		this.event = event;
	}

	/**
	 * Returns a multi-touch wrapper when the platform can load it, and falls back to the
	 * single-pointer one when loading fails with a VerifyError.
	 */
	public static PointerInfo create(MotionEvent event) {
		// first try and create the multi-pointer info.
		try {
			return new MultiPointerInfo(event);
		} catch (VerifyError e) {
			return new PointerInfo(event);
		}
	}

	/**
	 * Only index 0 exists here; any positive index throws, while negative indexes pass unchecked.
	 */
	private void validateIndex(int pointerIndex) {
		if (pointerIndex > 0)
			throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
	}

	public float getX() {
		return event.getX();
	}

	public float getY(int pointerIndex) {
		validateIndex(pointerIndex);
		return getY();
	}

	public int getPointerCount() {
		return 1;
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		validateIndex(pointerIndex);
		return getX();
	}

	public int getAction() {
		return event.getAction();
	}

	public int getPointerId(int pointerIndex) {
		validateIndex(pointerIndex);
		return 0;
	}
}
