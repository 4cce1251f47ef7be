package in.co.dradatro.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.network.LogoArchiveAsyncTask;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.fragments.AppsFragment;
import in.co.dradatro.app.ui.fragments.BankingVendorListFragment;
import in.co.dradatro.app.ui.fragments.PurchaseVendorListFragment;
import in.co.dradatro.app.ui.fragments.TransferFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.ui.support.ViewPagerAdapter;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import roboguice.inject.InjectView;

/**
 * The screen after log-in: purchases, banking, transfers and apps as tabs, with the active basket
 * chosen in the toolbar.
 */
public class DashboardActivity extends RoboHoloActivity {

    private static final String logTag = DashboardActivity.class.getSimpleName();
    private static final int REQUEST_SECONDARY_TRANSFER = 1;

    @Inject
    private ProfileService profileService;
    @Inject
    private VendorDataService vendorDataService;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;
    @InjectView(R.id.toolbar)
    private Toolbar toolbar;
    @InjectView(R.id.tabs)
    private TabLayout tabs;
    @InjectView(R.id.viewPager)
    private ViewPager viewPager;
    @InjectView(R.id.spinner_basket_name)
    private Spinner basketName;

    private ViewPagerAdapter tabsAdapter;
    /** The basket the spinner last reported; showing the same selection anew opens nothing. */
    private int shownBasketId = -1;

    private final BroadcastReceiver sessionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(logTag, "User session updated");
            showBaskets();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!profileService.isSessionActive()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.dashboard);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);

        tabsAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        tabsAdapter.addFragment(new PurchaseVendorListFragment(), "PURCHASE");
        tabsAdapter.addFragment(new BankingVendorListFragment(), "BANKING");
        tabsAdapter.addFragment(new TransferFragment(), "TRANSFERS");
        tabsAdapter.addFragment(new AppsFragment(), "APPS");
        viewPager.setAdapter(tabsAdapter);
        tabs.setupWithViewPager(viewPager);

        basketName.setVisibility(View.VISIBLE);
        showBaskets();
        basketName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Basket basket = (Basket) basketName.getSelectedItem();
                if (basket.id != profileService.getActiveBasket().id) {
                    profileService.setActiveBasket(basket.id);
                    basketChanged();
                }
                // A basket without a parent belongs to a distributor, who transfers to retailers.
                // The transfer opens when such a basket becomes selected, not when the baskets are
                // shown again after a transfer or an update.
                if (basket.parentId == 0 && basket.id != shownBasketId) {
                    startActivityForResult(new Intent(DashboardActivity.this, SecondaryTransferActivity.class),
                            REQUEST_SECONDARY_TRANSFER);
                }
                shownBasketId = basket.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(sessionUpdateReceiver,
                new IntentFilter(ProfileService.USER_SESSION_UPDATE));
        showLoginMessages();
        downloadLogos();
    }

    /**
     * The vendor logos for this screen's width, fetched once and kept on external storage; the
     * vendor lists are drawn again when they are there.
     */
    private void downloadLogos() {
        new LogoArchiveAsyncTask(deviceInfoProvider.logoWidth(), new LogoArchiveAsyncTask.Listener() {
            @Override
            public void onPreExecute(LogoArchiveAsyncTask logoArchiveAsyncTask) {
            }

            @Override
            public void onPostExecute(LogoArchiveAsyncTask.DownloadResult downloadResult) {
                if (LogoArchiveAsyncTask.DownloadResult.OK.equals(downloadResult)) {
                    vendorDataService.onLogos();
                    basketChanged();
                }
            }

            @Override
            public void onProgressUpdate(Float... values) {
            }

            @Override
            public void onCancelled(LogoArchiveAsyncTask.DownloadResult downloadResult) {
            }
        }).execute();
    }

    /**
     * The basket names with their balances; the active basket is the selected one.
     */
    private void showBaskets() {
        ArrayAdapter<Basket> adapter = new ArrayAdapter<Basket>(this, R.layout.simple_spinner_item,
                profileService.getBaskets()) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Basket basket = getItem(position);
                ((android.widget.TextView) view).setText(basket.name + " " + getString(R.string.rs) + " " + basket.balance);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                return getView(position, convertView, parent);
            }
        };
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        basketName.setAdapter(adapter);
        basketName.setSelection(profileService.getBaskets().indexOf(profileService.getActiveBasket()));
        basketChanged();
    }

    private void basketChanged() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BasketChangeAware) {
                ((BasketChangeAware) fragment).basketChanged();
            }
        }
    }

    /**
     * The update and notification messages that came with the log-in, shown once.
     */
    private void showLoginMessages() {
        if (profileService.updatedApk == 1 && NullChecker.isNotEmpty(profileService.updateApkMessage)) {
            CommonUtil.showInternalDialog(null, this, profileService, false, false,
                    profileService.updateApkMessage, R.string.label_update);
            profileService.updatedApk = 0;
        }
        if (NullChecker.isNotEmpty(profileService.notification)) {
            CommonUtil.showInternalDialog(null, this, profileService, false, false,
                    profileService.notification, R.string.label_notification);
            profileService.notification = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SECONDARY_TRANSFER && resultCode == RESULT_OK) {
            showBaskets();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DradaTroApp.appStarted();
    }

    @Override
    protected void onPause() {
        DradaTroApp.appPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.default_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.menu_contact_us:
                Intent contactUsIntent = new Intent(this, OffersActivity.class);
                contactUsIntent.putExtra("link", "http://app.shop.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
                contactUsIntent.putExtra("title", getString(R.string.label_contact_us));
                startActivity(contactUsIntent);
                break;
            case R.id.menu_logout:
                profileService.logout();
                finish();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
