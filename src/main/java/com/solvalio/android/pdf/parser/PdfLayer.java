/*
 * Keeps a layer's visibility, set once by the constructor and never changed here, together with a
 * synchronized list of listeners that callers add and remove.
 */
package com.solvalio.android.pdf.parser;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;

import java.util.Vector;

/**
 * An optional content group of a document and whether it is visible.
 */
public class PdfLayer implements Layer {
	private final boolean visible;
	/**
	 * A Vector keeps duplicates, so a listener added twice is held twice.
	 */
	private final Vector<LayerListener> listeners = new Vector<LayerListener>();

	public PdfLayer(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void addLayerListener(LayerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeLayerListener(LayerListener listener) {
		// Only the first equal entry is dropped, so a listener added twice stays registered once.
		listeners.remove(listener);
	}
}
