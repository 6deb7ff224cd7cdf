package com.solvalio.android.pdf;

/**
 * An optional content group (a layer) whose visibility decides whether marked content is drawn.
 */
public interface Layer {
	/**
	 * Marked content tied to this layer is drawn only while this returns true.
	 */
	boolean isVisible();

	void addLayerListener(LayerListener listener);

	void removeLayerListener(LayerListener listener);
}
