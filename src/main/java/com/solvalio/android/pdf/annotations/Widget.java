/*
 * Declares a form field widget's accessors: its linked field, appearance state, background and
 * border colours as ints, caption, highlight mode and horizontal text alignment, with no checked
 * exceptions.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.form.FormField;

/**
 * The widget annotation of a form field.
 */
public interface Widget extends Annotation {
	FormField getField();

	void setField(FormField field);

	String getAppearanceState();

	void setAppearanceState(String state);

	int getBackground();

	void setBackground(int color);

	int getBorderColor();

	void setBorderColor(int color);

	String getCaption();

	void setCaption(String caption);

	int getHighlightMode();

	void setHighlightMode(int mode);

	int getHorzTextAlign();

	boolean isEditable();
}
