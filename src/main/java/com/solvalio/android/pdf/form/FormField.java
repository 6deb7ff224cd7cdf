package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.objects.PdfDictionary;

import java.util.Vector;

/**
 * A field of an interactive form (AcroForm).
 */
public interface FormField {
	/**
	 * Returns the widget annotations that show this field.
	 */
	Vector getWidgets();

	/**
	 * Returns the signature dictionary held in /V, or null when the field holds none.
	 */
	PdfDictionary getSignature();
}
