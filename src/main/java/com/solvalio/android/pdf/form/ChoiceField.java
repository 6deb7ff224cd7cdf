/*
 * Declares what list box and combo box fields offer: export and display option lists, one or
 * several selected values, defaults, and the flags that shape how the choice is made.
 */
package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.util.Vector;

/**
 * A list box or combo box field.
 */
public interface ChoiceField extends FormField {
	Vector getDisplayOptions();

	String getDisplayValue(String exportValue);

	Vector getExportOptions();

	String getExportValue(String displayValue);

	String getValue();

	Vector getValues();

	void setValue(String value) throws PDFException;

	void setValues(Vector<String> values) throws PDFException;

	boolean isCombo();

	boolean isEditable();

	boolean isMultiSelect();

	boolean isSpellCheck();

	/**
	 * The export and display options are passed as two separate vectors.
	 */
	void setOptions(Vector exportOptions, Vector displayOptions);

	String getDefaultValue();

	void setDefaultValue(String defaultValue);
}
