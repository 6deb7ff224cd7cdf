/*
 * Adds no behaviour of its own: it passes the vertical position and form field to WidgetAnnotation
 * and marks the type as a WidgetChoice.
 */
package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.annotations.WidgetChoice;
import com.solvalio.android.pdf.form.data.AbstractFormField;

/**
 * Abstract class for ListBox and ComboBox implementations 
 */
public abstract class ChoiceWidget extends WidgetAnnotation implements WidgetChoice
{
	public ChoiceWidget(float verticalPosition, AbstractFormField field)
	{
		super(verticalPosition, field);
	}
}
