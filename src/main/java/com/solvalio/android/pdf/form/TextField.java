package com.solvalio.android.pdf.form;

/**
 * A text field.
 */
public interface TextField extends FormField {
	/**
	 * The format a text field's /AA /F action gives its value.
	 */
	public enum FormatType {
		/**
		 * NONE is plain text; the others are date and time formats.
		 */
		NONE, DATE, TIME, DATETIME
	}

	boolean isMultiLine();
}
