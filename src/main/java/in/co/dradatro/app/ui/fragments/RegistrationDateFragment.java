/*
 * Shows a date picker limited to a range read from stored validator entry 14, and writes the
 * chosen date into a TextView as day-month-year text. getTimestamp turns the two yyyy-MM-dd range
 * ends into epoch milliseconds. On selection, onDateSet makes the month 1-based and
 * populateSetDate reformats the date. newInstance sets the target view directly and also stores
 * its id in the arguments, so the view can be found again from the activity when the field is
 * null.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import in.co.dradatro.app.util.BajajStorageManager;
import in.co.dradatro.app.util.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegistrationDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String LS = RegistrationDateFragment.class.getSimpleName();

	private static final String ARG_TEXT_VIEW_ID = "text_view_id";

	/**
	 * Target view for the formatted date; when null, populateSetDate looks it up by the id saved
	 * in the arguments.
	 */
	TextView tv;

	public static DialogFragment newInstance(TextView tv) {
		RegistrationDateFragment registrationDateFragment = new RegistrationDateFragment();
		registrationDateFragment.setTextView(tv);
		Bundle args = new Bundle();
		// View.NO_ID is stored when no view is given, so the later lookup returns null and no text
		// is set.
		args.putInt(ARG_TEXT_VIEW_ID, tv != null ? tv.getId() : View.NO_ID);
		registrationDateFragment.setArguments(args);
		return registrationDateFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The validator's regex holds the allowed range as "min~max"
		String[] dateLimits = BajajStorageManager.getStoredValidator(getActivity()).get(14).regex.split("~");

		// The picker opens on the current day.
		Calendar c = Calendar.getInstance();
		int yy = c.get(Calendar.YEAR);
		int mm = c.get(Calendar.MONTH);
		int dd = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, yy, mm, dd);
		datePickerDialog.getDatePicker().setMinDate(getTimestamp(dateLimits[0]));
		datePickerDialog.getDatePicker().setMaxDate(getTimestamp(dateLimits[1]));

		return datePickerDialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months run 0 to 11, and adding one gives the 1 to 12 value the MM/dd/yyyy
		// string needs; month 0, day 5 becomes "1/5/" followed by the year.
		month += 1;
		populateSetDate(year, month, day);
	}

	public void populateSetDate(int year, int month, int day) {
		LogUtil.d(LS, "date selected is" + year + month + day);

		String dateString = month + "/" + day + "/" + year;

		SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
		Date dateInput = null;
		try {
			dateInput = inputFormat.parse(dateString);
		}catch (ParseException e){
		}

		// MMM writes the month as a short name in the default locale.
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MMM-yyyy");
		if (tv == null && getArguments() != null && getActivity() != null) {
			tv = (TextView) getActivity().findViewById(getArguments().getInt(ARG_TEXT_VIEW_ID, View.NO_ID));
		}
		if (tv != null) {
			tv.setText(outputFormat.format(dateInput));
		}
	}

	/**
	 * Parses a yyyy-MM-dd string in the default time zone into epoch milliseconds; a string that
	 * fails to parse yields 0.
	 */
	public static long getTimestamp(String dateStr){
		DateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Date d = null;
		try {
			d = f.parse(dateStr);
		} catch (ParseException e) {

		}
		long milliseconds = 0;
		if (d != null) {
			milliseconds = d.getTime();
		}
		return milliseconds;
	}

	public void setTextView(TextView tv){
		this.tv = tv;
	}
}
