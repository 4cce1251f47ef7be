/*
 * Hosts SecondaryHistoryFragment in the container of the mpos_activity layout and creates a
 * SecondaryHistoryPresenter for it. The toolbar's up arrow closes the screen.
 */
package in.co.dradatro.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import in.co.dradatro.app.R;
import in.co.dradatro.app.presenter.SecondaryHistoryPresenter;
import in.co.dradatro.app.ui.fragments.SecondaryHistoryFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;

import roboguice.inject.InjectView;

/**
 * Hosts the secondary transfer history under a toolbar. Opened from the secondary transfer
 * screen's history menu item.
 */
public class SecondaryHistoryActivity extends RoboHoloActivity {

	@InjectView(R.id.toolbar)
	private Toolbar toolbar;

	private SecondaryHistoryPresenter presenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpos_activity);
		setupActionBar();

		// Created with an empty string argument. The tag given on the next line lets the fragment
		// manager find it again.
		SecondaryHistoryFragment fragment = SecondaryHistoryFragment.newInstance("");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment, "SecondaryHistoryFragment");
		ft.commit();

		// Built right after the transaction is committed and kept in a field for the activity's
		// lifetime. commit is asynchronous, so the fragment may not be attached yet at this point.
		presenter = new SecondaryHistoryPresenter(fragment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up from the toolbar simply finishes; other items go to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.dash_secondary_history);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
}
