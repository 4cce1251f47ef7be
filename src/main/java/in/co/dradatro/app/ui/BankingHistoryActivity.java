/*
 * Shows banking history as two fixed tabs in a ViewPager, one fragment for transactions and one
 * for depositors and beneficiaries. onCreate reads the banking view type from the "type" extra set
 * by BankingActivity. setupActionBar then installs the toolbar and builds the pager and its tabs.
 * The options menu offers change password, a contact page shown in OffersActivity, and logout.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.fragments.BankingPeopleListFragment;
import in.co.dradatro.app.ui.fragments.BankingTransactionHistoryFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.ui.support.ViewPagerAdapter;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.LogUtil;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BankingHistoryActivity extends RoboHoloActivity {

  private static final String logTag = BankingHistoryActivity.class.getSimpleName();

  @Inject
  private ProfileService profileService;
  @InjectView(R.id.tabs)
  private TabLayout tabs;
  @InjectView(R.id.toolbar)
  private Toolbar toolbar;
  @InjectView(R.id.viewPager)
  private ViewPager viewPager;
  @InjectExtra("vendorId")
  private int vendorId;
  private Constants.BankingViewType currentView;

  private ViewPagerAdapter tabsAdapter;
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dashboard);

    // The enum arrives as a Serializable extra, and the cast relies on the sender using the same
    // enum type. If the extra is missing, getSerializableExtra returns null and the log line shows
    // null.
    currentView = (Constants.BankingViewType) getIntent().getSerializableExtra("type");
    LogUtil.d(logTag, "Banking Type is " + currentView);

    // Fixed (non-scrolling) tabs
    tabs.setTabMode(TabLayout.MODE_FIXED);
    // setupActionBar also builds the pager, so the tabs are filled only after the tab mode has
    // been set.
    setupActionBar();
  }

  /**
   * Set up menu options in action bar.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.default_user_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Returns true for the three handled items; any other item takes the superclass's result.
    switch (item.getItemId()) {
      case R.id.menu_change_password:
        Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
        result = true;
        break;
      case R.id.menu_contact_us:
        Intent contactUsIntent = new Intent(this, OffersActivity.class);
        // OffersActivity is reused to show the contact page, receiving the page address in "link"
        // and the label in "title".
        contactUsIntent.putExtra("link", "http://a.shop.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
        contactUsIntent.putExtra("title", getString(R.string.label_contact_us));
        startActivity(contactUsIntent);
        result = true;
        break;
      case R.id.menu_logout:
        // Logs out and finishes this screen before starting the login screen.
        profileService.logout();
        finish();
        Intent logoutIntent = new Intent(this, LoginActivity.class);
        // When CommonUtil.getApiVersion is above GINGERBREAD_MR1, the login screen starts in a
        // fresh task with the old task cleared. Otherwise it falls back to
        // FLAG_ACTIVITY_CLEAR_TOP, because FLAG_ACTIVITY_CLEAR_TASK only exists from the next API
        // level.
        logoutIntent.setFlags(CommonUtil.getApiVersion() > Build.VERSION_CODES.GINGERBREAD_MR1 ? Intent.FLAG_ACTIVITY_CLEAR_TASK |
            Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(logoutIntent);
        result = true;
        break;
      default:
        LogUtil.d(logTag, "What? " + item.getTitle());
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  private void setupActionBar() {
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setIcon(R.drawable.dradatro_reg);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);

    setupViewPager(viewPager);
  }

  private void setupViewPager(ViewPager viewPager) {
    // Tab order follows the order of the addFragment calls: transactions first, then the depositor
    // and beneficiary list. setupWithViewPager then creates one tab per adapter page, labelled
    // with the adapter's page titles.
    tabsAdapter = new ViewPagerAdapter(getSupportFragmentManager());

    tabsAdapter.addFragment(new BankingTransactionHistoryFragment(), "TRANSACTIONS");
    tabsAdapter.addFragment(new BankingPeopleListFragment(), "DEPOSITOR/BENEFICIARY");

    viewPager.setAdapter(tabsAdapter);
    tabs.setupWithViewPager(viewPager);
  }
}
