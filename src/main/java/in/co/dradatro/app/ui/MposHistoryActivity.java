package in.co.dradatro.app.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import in.co.dradatro.app.R;
import in.co.dradatro.app.ui.fragments.MposHistoryFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;

import roboguice.inject.InjectView;

/**
 * The card payments made through the reader, listed by MposHistoryFragment.
 */
public class MposHistoryActivity extends RoboHoloActivity {

    private static final String FRAGMENT_MPOS_HISTORY = "MposHistoryFragment";

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpos_activity);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MposHistoryFragment.newInstance(), FRAGMENT_MPOS_HISTORY)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
