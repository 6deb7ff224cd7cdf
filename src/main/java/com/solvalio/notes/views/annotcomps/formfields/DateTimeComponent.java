/*
 * Edits a text form field with a date, time or date-time format through the matching picker, and
 * any other format through the text field dialog. showEditor picks the dialog from the field's
 * format type and seeds it with the field's date, or with the current date and time. The picker
 * then calls one of the three listener methods, which write the chosen parts into the field and
 * redraw the widget. If building or showing a picker throws, the text dialog opens instead.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.TextFieldWidget;
import com.solvalio.android.pdf.form.TextField.FormatType;
import com.solvalio.android.pdf.form.data.TextFormField;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.dialogs.DateTimeDialog;
import com.solvalio.viewer.dialogs.DateTimeDialog.DateTimeListener;
import com.solvalio.viewer.dialogs.TextFieldDialog;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Calendar;

public class DateTimeComponent extends FormComponent implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DateTimeListener {

	public DateTimeComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// setDateTime takes day, month, year, then hour, minute, second, which is the reverse of
		// the picker's date order. Only a date is picked here, so the time parts are passed as 0.
		try {
			((TextFieldWidget) getAnnot()).getTextField().setDateTime(dayOfMonth, monthOfYear, year, 0, 0, 0);
			updateWidget();
		} catch (PDFException pdfExc) {
			Utils.showError(getViewer().getActivity(), pdfExc);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The time picker supplies only hour and minute, so the date parts are passed as 0.
		try {
			((TextFieldWidget) getAnnot()).getTextField().setDateTime(0, 0, 0, hourOfDay, minute, 0);
			updateWidget();
		} catch (PDFException pdfExc) {
			Utils.showError(getViewer().getActivity(), pdfExc);
		}
	}

	@Override
	public void onDateTimeChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
		// Seconds are always set to 0, since the dialog offers no seconds.
		try {
			((TextFieldWidget) getAnnot()).getTextField().setDateTime(dayOfMonth, monthOfYear, year, hourOfDay, minute, 0);
			updateWidget();
		} catch (PDFException pdfExc) {
			Utils.showError(getViewer().getActivity(), pdfExc);
		}
	}

	@Override
	protected void showEditor() {
		TextFieldWidget annot = (TextFieldWidget) getAnnot();
		FormatType formattype = ((TextFormField)annot.getField()).getFormatType();

		if (formattype == FormatType.DATE || formattype == FormatType.TIME || formattype == FormatType.DATETIME) {

			Calendar cal = ((TextFormField)annot.getField()).getDateValue();
			// A field with no date value opens the picker at the current date and time.
			if (cal == null) {
				cal = Calendar.getInstance();
			}
			// Calendar.HOUR runs from 0 to 11, so 12 is added in the afternoon to get the 24-hour
			// value that the pickers take; 3 PM gives 3 + 12 = 15.
			int hour=cal.get(Calendar.HOUR);
			if (cal.get(Calendar.AM_PM) == Calendar.PM) {
				hour += 12;
			}
			
			try {
				if (formattype == FormatType.DATE) {
					DatePickerDialog dialog = new DatePickerDialog(getContext(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
							cal.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				} else if (formattype == FormatType.TIME) {
					// false asks for a 12-hour display, while the hour passed in is still the
					// 24-hour value.
					TimePickerDialog dialog = new TimePickerDialog(getContext(), this, hour, cal.get(Calendar.MINUTE), false);
					dialog.show();
				} else if (formattype == FormatType.DATETIME) {
					DateTimeDialog dateTimeDialog = new DateTimeDialog(getContext(), this, cal.get(Calendar.YEAR), 
							cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hour, cal.get(Calendar.MINUTE));
					dateTimeDialog.show();
				}
			} catch (Throwable e) {
				// Any Throwable, not only exceptions, is logged here before falling back to the
				// text dialog.
				Log.e("error", Log.getStackTraceString(e)); //$NON-NLS-1$
				
				// if the picker fails, fall back to the plain text field editor
				TextFieldDialog dialog = new TextFieldDialog(getContext(), annot, this);
				dialog.show();
			}
		} else {
			// Other format types are edited as plain text.
			TextFieldDialog dialog = new TextFieldDialog(getContext(), annot, this);
			dialog.show();
		}
	}
}
