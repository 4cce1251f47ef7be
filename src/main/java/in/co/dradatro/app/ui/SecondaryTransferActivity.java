/*
 * Hosts one SecondaryTransferFragment in the container of a toolbar layout and builds a
 * SecondaryTransferPresenter around it. It also runs the options menu: logout, change password, a
 * contact page and secondary history. onCreate sets up the toolbar and then places the fragment
 * with a replace transaction. The presenter is created only after that fragment is chosen. Logout
 * ends the profile session before the login screen opens.
 */
package in.co.dradatro.app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import in.co.dradatro.app.R;
import in.co.dradatro.app.presenter.SecondaryTransferPresenter;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.fragments.SecondaryTransferFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class SecondaryTransferActivity extends RoboHoloActivity {

	/**
	 * Log tag, taken from the class's simple name.
	 */
	public static final String LS = SecondaryTransferActivity.class
			.getSimpleName();
	@Inject
	private ProfileService profileService;
	private SecondaryTransferPresenter presenter;
	@InjectView(R.id.toolbar)
	private Toolbar toolbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mpos_activity);

		setupActionBar();

		// After recreation the fragment manager may already hold the fragment in the container, so
		// that instance is reused and no second copy is made.
		SecondaryTransferFragment fragment = (SecondaryTransferFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		if (NullChecker.isNull(fragment)) {
			fragment = SecondaryTransferFragment.newInstance();
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment, "SecondaryTransferFragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

		// The presenter is rebuilt on every onCreate, using whichever fragment instance was chosen
		// above.
		presenter = new SecondaryTransferPresenter(fragment);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.default_user_menu, menu);

		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The item comes from the menu inflated in onCreateOptionsMenu; this screen makes the
		// history entry visible there.
		MenuItem item = menu.findItem(R.id.menu_secondary_history);

		item.setVisible(true);

		return true;

	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_logout: {
			// The profile session is ended before this screen finishes and the login screen
			// starts.
			profileService.logout();
			finish();
			Intent intent = new Intent(this, LoginActivity.class);
			// Above API 10, NEW_TASK plus CLEAR_TASK opens login in a fresh task with the back
			// stack emptied. CLEAR_TASK only exists from API 11, so older devices fall back to
			// CLEAR_TOP.
			intent.setFlags(CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1 ? Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					: Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		case R.id.menu_change_password: {
			Intent intent = new Intent(this, ChangePasswordActivity.class);
			startActivity(intent);
			return true;

		}
		case R.id.menu_contact_us: {
			Intent intent = new Intent(this, OffersActivity.class);
			intent.putExtra("link", "http://a.shop.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
			intent.putExtra("title", getString(R.string.label_contact_us));
			startActivity(intent);
			return true;

		}
		case R.id.menu_secondary_history: {
			Intent intent = new Intent(this, SecondaryHistoryActivity.class);
			startActivity(intent);
			return true;

		}
		default: {
			// Unmatched items are logged, and the superclass's result is returned.
			LogUtil.d(LS, "What? " + item.getTitle());
			return super.onOptionsItemSelected(item);
		}
		}
	}
	/**
	 * The injected toolbar becomes the action bar. Its title is hidden, and its icon and up arrow
	 * are shown.
	 */
	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.dradatro_reg);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

}
