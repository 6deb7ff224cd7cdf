package com.solvalio.android.pdf.annotations;

/**
 * The strokes of an ink annotation, one vertex list each.
 */
public interface GestureList {
	/**
	 * This adds a stroke and returns its vertex list.
	 */
	Vertices addGesture();

	Vertices getGesture(int i);

	int getGestureCount();

	boolean isModified();

	void removeGesture(int i);

	void setModified(boolean modified);
}
