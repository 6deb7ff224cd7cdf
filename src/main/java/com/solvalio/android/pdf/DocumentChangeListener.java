package com.solvalio.android.pdf;

/**
 * Told of the changes made to a document (pages removed, annotations added or deleted).
 */
public interface DocumentChangeListener {
	/**
	 * The event's type says which change it was; its constants are in DocumentEvent.
	 */
	void documentChanged(DocumentEvent event);
}
