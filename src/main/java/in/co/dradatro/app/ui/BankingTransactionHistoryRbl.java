/*
 * Screen that shows a transaction history by placing a history fragment in the layout's container,
 * with the toolbar acting as the action bar. It reads a vendor id and a view type from the
 * launching intent; the vendor id can be read back through getVendorId, and the view type is only
 * logged. Its menu offers contact details, password change and logout, and logout returns the user
 * to the login screen with the back stack cleared.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.fragments.BankingHistoryRblFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BankingTransactionHistoryRbl extends RoboHoloActivity {

	private static final String logTag = BankingTransactionHistoryRbl.class
			.getSimpleName();

	/**
	 * RoboGuice fills this from the launching intent's "vendorId" extra when the activity is
	 * created.
	 */
	@InjectExtra("vendorId")
	private int vendorId;

	@InjectView(R.id.toolbar)
	private Toolbar toolbar;

	@Inject
	private ProfileService profileService;

	private ProgressDialog progressDialog;

	private Constants.BankingViewType currentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banking_transaction_history_rbl);

		// Null when the intent has no "type" extra; the value is used only in the log line below.
		currentView = (Constants.BankingViewType) getIntent().getSerializableExtra("type");
		LogUtil.d(logTag, "Banking Type is " + currentView);

		setupActionBar();

		// choose fragment
		BankingHistoryRblFragment fragment = (BankingHistoryRblFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		// A fragment already in the container is reused, such as one the fragment manager restored
		// after the activity was recreated; otherwise a new one is built.
		if (NullChecker.isNull(fragment)) {
			fragment = BankingHistoryRblFragment
					.newInstance("BankingHistoryRblFragment");
		}

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// replace removes whatever the container holds and adds the fragment under the tag
		// "SecondaryHistoryFragment", which differs from the name given to newInstance.
		transaction.replace(R.id.container, fragment, "SecondaryHistoryFragment");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.default_user_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;

		case R.id.menu_contact_us:
			Intent intent = new Intent(this, OffersActivity.class);
			intent.putExtra("link",
					"http://a.app.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
			intent.putExtra("title", getString(R.string.label_contact_us));
			startActivity(intent);
			handled = true;
			break;

		case R.id.menu_logout:
			// The session is ended before this screen closes and login is launched.
			profileService.logout();
			finish();
			intent = new Intent(BankingTransactionHistoryRbl.this,
					LoginActivity.class);
			// Above API level 10, CLEAR_TASK with NEW_TASK leaves login as the only activity in
			// the task, because CLEAR_TASK exists only from API 11; older levels fall back to
			// CLEAR_TOP.
			intent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK
					: Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;

		case R.id.menu_change_password:
			Intent i = new Intent(this, ChangePasswordActivity.class);
			startActivity(i);
			handled = true;
			break;

		default:
			LogUtil.d(logTag, "What? " + item.getTitle());
			// Items not handled here go to the superclass, and its result is returned.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the toolbar as the action bar.
	 */
	private void setupActionBar() {
		// Called from onCreate after setContentView, so the injected toolbar is already bound;
		// getSupportActionBar is non-null once a toolbar is set.
		setSupportActionBar(toolbar);
		final ActionBar bar = getSupportActionBar();

		bar.setTitle(R.string.label_transaction_history);
		bar.setDisplayUseLogoEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowCustomEnabled(true);
	}

	public int getVendorId() {
		return vendorId;
	}
}
