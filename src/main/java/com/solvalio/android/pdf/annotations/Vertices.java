package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

/**
 * A list of points; getVertex returns the stored point itself.
 */
public interface Vertices {
	/**
	 * Changing the returned point changes the stored vertex.
	 */
	PointF getVertex(int i);

	int getVertexCount();

	boolean isModified();

	void setModified(boolean modified);
}
