package com.solvalio.viewer.listeners;

/**
 * Viewer events that are not tied to one document: PdfViewController calls these on every
 * registered listener, in the order they were added.
 */
public interface DocumentListener {
	void documentOpened();

	/**
	 * path is where the document was written.
	 */
	void documentSaved(String path);

	void zoomChanged(float zoom);
}
