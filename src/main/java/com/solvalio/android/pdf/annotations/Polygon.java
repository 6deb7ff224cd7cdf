package com.solvalio.android.pdf.annotations;

/**
 * A polygon or polyline annotation.
 */
public interface Polygon extends Annotation {
	/**
	 * The /IT intent, or null.
	 */
	String getIntent();

	Vertices getVertices();

	/**
	 * This tells whether getIntent names a dimension intent.
	 */
	boolean isIntentDimension();
}
