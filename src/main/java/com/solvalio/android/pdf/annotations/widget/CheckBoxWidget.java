package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.data.AbstractFormField;

/**
 * Widget of a check box field.
 */
public class CheckBoxWidget extends WidgetBase {
	public CheckBoxWidget(float verticalPosition, AbstractFormField field) {
		super(verticalPosition, field);
	}

	/**
	 * Shows the on state when the field's value is this widget's on value, else Off.
	 */
	@Override
	public void refreshAppearance() throws PDFException {
		String value = field.getValue();
		// Off also covers a null value and any value that is not exactly the on value.
		if (value != null && value.equals(getOnValue()))
			setAppearanceState(value);
		else
			setAppearanceState(OFF_STATE);

		// The base refresh runs only after the state is chosen.
		super.refreshAppearance();
	}
}
