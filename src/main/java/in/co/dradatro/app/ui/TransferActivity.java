/*
 * Lets a signed-in user request a transfer of an amount from the active basket's parent. onCreate
 * sets up the toolbar and shows the active basket's name. onTransfer is the button handler: it
 * checks the session, validates both amount fields, and queues a transfer request carrying the
 * session key, the basket's parentId and the amount. The options menu gives up-navigation, change
 * password, contact us and logout.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.network.SimpleListener;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.LogUtil;

import roboguice.inject.InjectView;

public class TransferActivity extends RoboHoloActivity {
	private static final String logTag = TransferActivity.class.getSimpleName();
	@Inject
	private ProfileService profileService;
	@InjectView(R.id.transfer_basket_name)
	private TextView basketName;
	@InjectView(R.id.transfer_confirm_amount)
	private EditText confirmAmount;
	@InjectView(R.id.transfer_amount)
	private EditText amount;
	private ProgressDialog progressDialog;
	@InjectView(R.id.toolbar)
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer);
		setupActionBar();
		basketName.setText("Request transfer from " + profileService.getActiveBasket().name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.default_user_menu, menu);
		return true;
	}

	/**
	 * Each handled item returns true; unknown items are logged and passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_change_password:
				Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
				startActivity(changePasswordIntent);
				break;
			case R.id.menu_contact_us:
				Intent contactUsIntent = new Intent(this, OffersActivity.class);
				contactUsIntent.putExtra("link", "http://app.shop.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
				contactUsIntent.putExtra("title", getString(R.string.label_contact_us));
				startActivity(contactUsIntent);
				break;
			// Logs out and finishes this screen, then starts the login screen with NEW_TASK and
			// CLEAR_TASK so the back stack is cleared.
			case R.id.menu_logout:
				profileService.logout();
				finish();
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			default:
				LogUtil.d(logTag, "What? " + item.getTitle());
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.label_transfer_request);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * An expired session skips validation and goes to the failure dialog and logout flow instead.
	 */
	public void onTransfer(View view) {
		if (profileService.isSessionActive()) {
			if (validated()) {
				// validated() has already confirmed this text parses to a nonzero number, so this
				// parse cannot fail here.
				double amt = Double.parseDouble(amount.getText().toString().trim());
				int parentId = profileService.getActiveBasket().parentId;
				// Not cancelable (last argument false), so the user waits until SimpleListener
				// handles the response.
				progressDialog = ProgressDialog.show(this, DradaTroApp.string(R.string.label_transfer_request_progress_title),
						DradaTroApp.string(R.string.label_transfer_request_progress), true, false);
				RequestInfo requestInfo = RequestFactory.transfer(profileService.getSessionKey(), parentId, amt);
				// The click listener shows a confirmation toast and closes the screen.
				SimpleListener listener = new SimpleListener(this, progressDialog, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(TransferActivity.this, "A tranfer request Sms has been sent to your distributor.", Toast.LENGTH_LONG).show();
						finish();
					}
				});
				DataRequest<DataResponse> request = new DataRequest<DataResponse>(requestInfo, listener);
				DradaTroApp.volleyQueue.add(request);
			}
		} else {
			LogUtil.d(logTag, "Session was destroyed.");
			CommonUtil.showFailureDialogAndLogout(null, this, profileService, true, getResources().getString(R.string.label_session_expired));
		}
	}

	/**
	 * Both checks always run, so a mismatch and a zero amount can be flagged together. The two
	 * fields must match as trimmed text, so "100" and "100.0" count as different. Empty or
	 * unparseable input counts as 0 and is rejected, as is "0.00", which parses to 0.
	 */
	private boolean validated() {
		boolean valid = true;
		if (!confirmAmount.getText().toString().trim().equals(amount.getText().toString().trim())) {
			confirmAmount.setError(DradaTroApp.string(R.string.error_check_amount));
			valid = false;
		}
		double amt;
		try {
			amt = amount.getText().toString().trim().equals("") ? 0 : Double.parseDouble(amount.getText().toString().trim());
		} catch (NumberFormatException e) {
			amt = 0;
		}
		if (amt == 0) {
			amount.setError(DradaTroApp.string(R.string.error_amount_cannot_be_zero));
			valid = false;
		}
		return valid;
	}
}
