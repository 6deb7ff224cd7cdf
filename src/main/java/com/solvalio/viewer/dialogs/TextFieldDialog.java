/*
 * Edits a text form field's value in an alert dialog with a single EditText seeded from the field.
 * OK writes the text back and asks the owning FormComponent to refresh its widget. A PDFException
 * from either step is shown as an error on the viewer's activity.
 */
package com.solvalio.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.TextFieldWidget;
import com.solvalio.android.pdf.form.data.TextFormField;
import com.solvalio.notes.views.annotcomps.formfields.FormComponent;
import com.solvalio.viewer.cache.Utils;

/**
 * Edits the value of a text field. OK stores the text in the field and redraws the widget
 * through its component; Cancel changes nothing.
 */
public class TextFieldDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private final TextFormField field;
	private final FormComponent owner;
	private final EditText editText;

	public TextFieldDialog(Context context, TextFieldWidget widget, FormComponent owner) {
		super(context);
		this.field = (TextFormField) widget.getField();
		this.owner = owner;

		editText = new EditText(context);
		// A multi-line field gets an editor that accepts line breaks; a single-line field gets a
		// one-line editor.
		editText.setSingleLine(!field.isMultiLine());
		String value = field.getValue();
		// A field without a value starts with an empty editor.
		editText.setText(value == null ? "" : value);
		setView(editText);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			try {
				// The value is stored before updateWidget is called, so the widget is redrawn with
				// the new text.
				field.setValue(editText.getText().toString());
				owner.updateWidget();
			} catch (PDFException e) {
				Utils.showError(owner.getViewer().getActivity(), e);
			}
		}
	}
}
