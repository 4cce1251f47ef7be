/*
 * Shows a date picker limited to a range read from stored validator number 15, whose regex field
 * holds two yyyy-MM-dd dates separated by '~'. The picked date is written to a TextView as
 * dd-MMM-yyyy. The TextView is held directly, and its id is also kept in the arguments. If the
 * field is null when a date is set, the view is looked up again by that id in the activity.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import in.co.dradatro.app.models.BajajFieldValidator;
import in.co.dradatro.app.util.BajajStorageManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BirthDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	TextView tv;

	public static DialogFragment newInstance(TextView tv) {
		BirthDateFragment birthDateFragment = new BirthDateFragment();
		birthDateFragment.setTextView(tv);
		Bundle args = new Bundle();
		// A null TextView stores View.NO_ID, so the later lookup in populateSetDate finds nothing
		// and the date is dropped.
		args.putInt("textViewId", tv != null ? tv.getId() : View.NO_ID);
		birthDateFragment.setArguments(args);
		return birthDateFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] datesOfReferecne = null;
		List<BajajFieldValidator> validatorFields = BajajStorageManager.getStoredValidator(getActivity());
		// The first part sets the minimum date and the second the maximum; for
		// "1950-01-01~2000-12-31" only dates in that span can be picked.
		BajajFieldValidator fieldValidator = validatorFields.get(15);
		datesOfReferecne = fieldValidator.regex.split("~");

		// The picker opens on today's date even if that falls outside the allowed range.
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), this, year, month, day);
		dateDlg.getDatePicker().setMinDate(getTimestamp(datesOfReferecne[0]));
		dateDlg.getDatePicker().setMaxDate(getTimestamp(datesOfReferecne[1]));
		return dateDlg;
	}

	@Override
	public void onDateSet(DatePicker view, int yearValue, int monthValue, int dayOfMonthValue) {
		// DatePicker months are 0-based, so 1 is added to give populateSetDate a calendar month.
		populateSetDate(yearValue, monthValue + 1, dayOfMonthValue);
	}

	public void populateSetDate(int year, int month, int day) {
		if (tv == null && getActivity() != null && getArguments() != null) {
			tv = (TextView) getActivity().findViewById(getArguments().getInt("textViewId", View.NO_ID));
		}
		if (tv == null) {
			return;
		}
		// For March 7 1990 this builds "3/7/1990", which MM/dd/yyyy still parses, and the text
		// becomes "07-Mar-1990" with month names in the default locale.
		String date = month + "/" + day + "/" + year;
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
		Date fmtdate = null;
		try {
			fmtdate = fmt.parse(date);
		} catch (ParseException e) {

		}
		SimpleDateFormat fmt1 = new SimpleDateFormat("dd-MMM-yyyy");
		tv.setText(fmt1.format(fmtdate));
	}

	/**
	 * An unparseable string returns 0, which puts that limit at the epoch in the dialog.
	 */
	private long getTimestamp(String dateOfBirth) {
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date referenceDate = null;
		long referenceDateTime = 0;
		try {
			referenceDate = formatter.parse(dateOfBirth);
			referenceDateTime = referenceDate.getTime();
		} catch (ParseException e) {
		}
		return referenceDateTime;

	}

	public void setTextView(TextView tv) {
		this.tv = tv;
	}
}
