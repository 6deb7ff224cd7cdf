package com.solvalio.android.pdf.annotations;

/**
 * A pop-up window that shows the text of its parent markup annotation.
 */
public interface Popup extends Annotation {
	/**
	 * This tells whether the pop-up window is shown open.
	 */
	boolean isOpen();

	void setOpen(boolean open);
}
