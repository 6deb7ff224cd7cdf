package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.PDFException;

/**
 * An appearance entry (such as a colour array) that cannot be read.
 */
public class AppearanceException extends PDFException {
	/**
	 * A PDFException, so callers catching PDFException also catch this.
	 */
	public AppearanceException(String message) {
		super(message);
	}
}
