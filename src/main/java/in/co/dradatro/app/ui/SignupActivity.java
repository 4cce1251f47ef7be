/*
 * Collects a new affiliate's signup details, checks them, and sends them to the server. onCreate
 * wires up the form: radio-button error clearing, the state spinner filled from
 * Constants.STATE_IDS, email and phone prefilled from DeviceInfoProvider, an address listener and
 * digit-only filters. onLogin is the button handler. It runs inputValid first and, only if that
 * passes, builds the name/value pairs in buildRequest and queues a DataRequest on
 * DradaTroApp.volleyQueue. A progress dialog is shown while the request runs.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.network.SimpleListener;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.NullChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import roboguice.inject.InjectView;

public class SignupActivity extends RoboHoloActivity {

	private static final String logTag = SignupActivity.class.getSimpleName(); 
	/**
	 * Supplies the prefilled email and phone number and the device address updates used to fill
	 * city, pin code and state.
	 */
	@Inject
	private DeviceInfoProvider deviceInfoProvider;
	@InjectView(R.id.text_contact_name)
	EditText contactName;
	@InjectView(R.id.text_mobile_number)
	EditText mobileNumber;
	@InjectView(R.id.text_alt_number)
	EditText alternateNumber;
	@InjectView(R.id.text_email_id)
	EditText emailId;
	@InjectView(R.id.text_pin_code)
	EditText pinCode;
	@InjectView(R.id.text_city)
	EditText city;
	@InjectView(R.id.radio_affiliate_retailer)
	RadioButton retailer;
	@InjectView(R.id.radio_affiliate_distributor)
	RadioButton distributor;
	@InjectView(R.id.radio_affiliate_micro_retailer)
	RadioButton microRetailer;
	@InjectView(R.id.spinner_state)
	Spinner stateId;
	/**
	 * Assigned by onLogin each time a request is sent; it is handed to SimpleListener and
	 * dismissed by its own cancel listener.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		// inputValid puts the affiliate-type error on all three radio buttons at once, so a change
		// to any one of them clears the error from all three.
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				retailer.setError(null);
				distributor.setError(null);
				microRetailer.setError(null);
			}
		};
		retailer.setOnCheckedChangeListener(checkedChangeListener);
		distributor.setOnCheckedChangeListener(checkedChangeListener);
		microRetailer.setOnCheckedChangeListener(checkedChangeListener);

		// The spinner lists the keys of STATE_IDS, and buildRequest maps the chosen key back to
		// its numeric id.
		Set<String> strings = Constants.STATE_IDS.keySet();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(strings));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateId.setAdapter(adapter);

		String email = deviceInfoProvider.getPrimaryGoogleEmail();
		emailId.setText(email);

		String phoneNumber = deviceInfoProvider.getPrimaryPhoneNumber();
		mobileNumber.setText(phoneNumber);

		listenForAddressChange();
		attachInputFilters();
	}

	/**
	 * Fills city and pin code from each address reported. The state is selected only when the
	 * address's admin area equals a spinner entry exactly; ArrayAdapter.getPosition returns -1
	 * otherwise, and the current selection is then left unchanged.
	 */
	private void listenForAddressChange() {
		deviceInfoProvider.listenForDeviceAddress(new DeviceInfoProvider.AddressListener() {
			@Override
			public void onAddressChange(Address deviceAddress) {
				city.setText(deviceAddress.getLocality());
				pinCode.setText(deviceAddress.getPostalCode());
				int position = ((ArrayAdapter)stateId.getAdapter()).getPosition(deviceAddress.getAdminArea());
				if (position >= 0) {
					stateId.setSelection(position);
				}
			}
		});
	}

	/**
	 * Button handler. Nothing is sent when validation fails; the fields keep the errors that
	 * inputValid set.
	 */
	public void onLogin(View view) {
		if (inputValid()) {
			progressDialog = ProgressDialog.show(this, getString(R.string.label_signup_in_progress), getString(R.string.label_please_wait), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					progressDialog.dismiss();
				}
			});
			RequestInfo requestInfo = RequestFactory.signup(buildRequest());
			// The click listener given to SimpleListener closes this screen when it is invoked.
			DataRequest<DataResponse> request = new DataRequest<DataResponse>(requestInfo, new SimpleListener(this, progressDialog, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}));
			DradaTroApp.volleyQueue.add(request);
		}
	}

	/**
	 * Reads only the trimmed field values; inputValid must have passed first. That guarantees
	 * exactly one AffiliateType, sent as 1, 2 or 3 for retailer, distributor and micro retailer.
	 * The alternate number is sent even when it is empty.
	 */
	private List<NameValuePair> buildRequest() {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("Name", contactName.getText().toString().trim()));
		nvp.add(new BasicNameValuePair("EmailId", emailId.getText().toString().trim()));
		nvp.add(new BasicNameValuePair("PinCode", pinCode.getText().toString().trim()));
		// Uses the spinner text as the key into STATE_IDS, so the spinner entries and the map keys
		// must stay the same.
		nvp.add(new BasicNameValuePair("State", Integer.toString(Constants.STATE_IDS.get(stateId.getSelectedItem().toString()))));
		nvp.add(new BasicNameValuePair("City", city.getText().toString().trim()));
		nvp.add(new BasicNameValuePair("MobileNo", mobileNumber.getText().toString().trim()));
		if (retailer.isChecked()) {
			nvp.add(new BasicNameValuePair("AffiliateType", "1"));
		} else if (distributor.isChecked()) {
			nvp.add(new BasicNameValuePair("AffiliateType", "2"));
		} else if (microRetailer.isChecked()) {
			nvp.add(new BasicNameValuePair("AffiliateType", "3"));
		}
		nvp.add(new BasicNameValuePair("AlternateNo", alternateNumber.getText().toString().trim()));
		return nvp;
	}

	/**
	 * First checks every required field for emptiness, so each empty field gets its own error. The
	 * later checks are chained: each runs only if everything before it passed, so at most one of
	 * them reports. For example, a 9-digit mobile number with a 5-digit pin code only flags the
	 * mobile number.
	 */
	private boolean inputValid() {
		boolean valid = true;
		valid = setIfError(contactName, R.string.error_invalid_contact_name, valid);
		valid = setIfError(mobileNumber, R.string.error_invalid_mobile_number, valid);
		valid = setIfError(emailId, R.string.error_invalid_email, valid);
		valid = setIfError(city, R.string.error_invalid_city, valid);
		valid = setIfError(pinCode, R.string.error_invalid_pin_code, valid);
		if (valid) {
			if (!(retailer.isChecked() || distributor.isChecked() || microRetailer.isChecked())) {
				retailer.setError(getString(R.string.error_invalid_affiliate_type));
				distributor.setError(getString(R.string.error_invalid_affiliate_type));
				microRetailer.setError(getString(R.string.error_invalid_affiliate_type));
				valid = false;
			}
		}
		if (valid) {
			if (mobileNumber.getText().toString().trim().length() != 10) {
				mobileNumber.setError(getString(R.string.error_invalid_mobile_number));
				valid = false;
			}
		}
		if (valid) {
			if (!NullChecker.isValidEmail(emailId.getText().toString().trim())) {
				Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
				valid = false;
			}
		}
		if (valid) {
			if (pinCode.getText().toString().trim().length() != 6) {
				pinCode.setError(getString(R.string.error_invalid_pin_code));
				valid = false;
			}
		}
		if (valid) {
			// The entry at position 0 counts as no state selected.
			if (stateId.getSelectedItemPosition() == 0) {
				Toast.makeText(this, R.string.error_select_state, Toast.LENGTH_SHORT).show();
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Marks an empty field with msgId and returns false, or returns valid unchanged. Focus is
	 * requested only while valid is still true, so it lands on the first empty field. For example,
	 * if name and city are empty, both get errors but focus goes to name.
	 */
	private boolean setIfError(EditText editText, int msgId, boolean valid) {
		if (!NullChecker.isNotEmpty(editText.getText().toString())) {
			editText.setError(getString(msgId));
			if (valid) {
				editText.requestFocus();
			}
			valid = false;
		}
		return valid;
	}

	/**
	 * Rejects the whole inserted chunk (returns "") if any character in it is not a digit, and
	 * keeps it as typed (returns null) otherwise. Pasting "98a7" therefore inserts nothing.
	 */
	InputFilter onlyNumberFilter =
			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (!Character.isDigit(source.charAt(i))) {
							return "";
						}
					}
					return null;
				}
			};

	private void attachInputFilters() {
		EditText[] filteredInputs = {mobileNumber, alternateNumber};
		for (EditText et: filteredInputs) {
			// The digit filter runs before the 10-character limit, which matches the exact length
			// of 10 that inputValid requires for the mobile number.
			et.setFilters(new InputFilter[] {onlyNumberFilter, new InputFilter.LengthFilter(10)});
		}
	}

}
