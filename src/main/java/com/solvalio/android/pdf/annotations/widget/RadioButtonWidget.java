/*
 * Widget for one button of a radio group, whose value lives on the shared group field. Refreshing
 * first sets this button's appearance state: its on value when that matches the group value, else
 * OFF_STATE.
 */
package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetRadioButton;

public class RadioButtonWidget extends WidgetBase implements WidgetRadioButton
{
	public RadioButtonWidget(float verticalPosition, com.solvalio.android.pdf.form.data.AbstractFormField formField)
	{
		super(verticalPosition, formField);
	}

	public com.solvalio.android.pdf.form.data.RadioButtonGroupControl getRadioField()
	{
		return (com.solvalio.android.pdf.form.data.RadioButtonGroupControl) this.field;
	}

	/**
	 * Recalculate and rebuild the appearance of this annotation
	 */
	@Override
	public void refreshAppearance() throws PDFException
	{
		String radioValue = getRadioField().getValue();
		// Example: group value "Yes" with on value "Yes" selects state "Yes"; a null value or "No"
		// selects OFF_STATE.
		if (radioValue != null && radioValue.equals(getOnValue()))
		{
			setAppearanceState(radioValue);
		} else
		{
			setAppearanceState(OFF_STATE);
		}

		super.refreshAppearance();
	}
}
