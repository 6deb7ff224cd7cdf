/*
 * Shows a choice field's display options as a list with single or multiple check marks, with the
 * field's current values checked. An editable combo box also gets a text box above the list. On
 * OK, non-empty typed text becomes the value; otherwise the checked rows are mapped to export
 * values and set. A PDFException shows as a toast and leaves the dialog open.
 */
package com.solvalio.notes.dialogs.forms;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.data.ChoiceFormField;

import java.util.Vector;

/**
 * Picks the value of a combo box or list field: one option, or several for a multiple-choice
 * list; an editable combo box also takes typed text. OK sets the field's value.
 */
public class ChoiceDialog extends Dialog {
	private final ChoiceFormField field;
	private final ListView list;
	/**
	 * Display strings whose positions match the list rows; ok() maps them back through
	 * getExportValue.
	 */
	private final Vector<String> options = new Vector<String>();
	private EditText typed;

	public ChoiceDialog(Context context, ChoiceFormField field) {
		super(context);
		this.field = field;

		for (Object o : field.getDisplayOptions())
			options.add(String.valueOf(o));
		list = new ListView(context);
		boolean multi = field.isMultiSelect();
		list.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(context, multi ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice, options));
		Vector values = field.getValues();
		if (values != null) {
			for (Object v : values) {
				// Stored values are turned into display text to find their row; a value matching
				// no option checks nothing.
				int i = options.indexOf(field.getDisplayValue(String.valueOf(v)));
				if (i >= 0)
					list.setItemChecked(i, true);
			}
		}

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		if (field.isCombo() && field.isEditable()) {
			typed = new EditText(context);
			typed.setSingleLine(true);
			String value = field.getValue();
			// The text box is filled only when the current value is not one of the options; a
			// listed value shows as a check mark instead.
			if (value != null && options.indexOf(field.getDisplayValue(value)) < 0)
				typed.setText(value);
			root.addView(typed);
		}
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ok();
			}
		});
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private void ok() {
		try {
			// Typed text takes priority over any checked rows.
			if (typed != null && typed.getText().length() > 0) {
				field.setValue(typed.getText().toString());
			} else {
				Vector<String> chosen = new Vector<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < options.size(); i++)
					if (checked != null && checked.get(i))
						chosen.add(field.getExportValue(options.get(i)));
				// A multiple-choice field takes the whole list, so nothing checked clears it; a
				// single-choice field with nothing checked keeps its value.
				if (field.isMultiSelect())
					field.setValues(chosen);
				else if (!chosen.isEmpty())
					field.setValue(chosen.get(0));
			}
			// Reached only when setting the value succeeds.
			dismiss();
		} catch (PDFException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
