/*
 * An alert dialog that holds a date picker above a 24-hour time picker, both seeded with the given
 * values and wrapped in a scroll view. The dialog itself listens to the OK button and passes the
 * picked values to its listener; Cancel has no listener, so it only dismisses.
 */
package com.solvalio.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

/**
 * Picks a date and a time (24-hour) in one dialog. The month is 0-based, as in Calendar; OK hands
 * the values to the listener, Cancel only closes.
 */
public class DateTimeDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface DateTimeListener {
		void onDateTimeChanged(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
	}

	private final DateTimeListener listener;
	private final DatePicker datePicker;
	private final TimePicker timePicker;

	public DateTimeDialog(Context context, DateTimeListener listener, int year, int month, int day, int hour, int minute) {
		super(context);
		this.listener = listener;

		datePicker = new DatePicker(context);
		// No change listener is set, because the date is only read when OK is pressed.
		datePicker.init(year, month, day, null);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		timePicker.setHour(hour);
		timePicker.setMinute(minute);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);
		// The scroll view keeps both pickers reachable when the screen is too short to show them
		// together.
		setView(scroll);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			// Focus is cleared before the values are read, so the pickers settle any value still
			// in edit first.
			datePicker.clearFocus();
			timePicker.clearFocus();
			listener.onDateTimeChanged(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
		}
	}
}
