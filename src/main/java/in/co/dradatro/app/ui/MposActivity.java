/*
 * Hosts one MposInitFragment for the vendor id from the launch intent, connects it to an
 * MposActivityPresenter, and records the basket and product picked through onBasketChanged.
 * onCreate loads the vendor, sets up the action bar, then reuses a fragment already in the
 * container or creates one, and commits a replace under a fixed tag. onBackPressed later finds the
 * fragment by that same tag and leaves back handling to its back dialog. The options menu shows a
 * fixed set of items; their selections return false here, and any other item goes to the
 * superclass.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.presenter.MposActivityPresenter;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.fragments.MposInitFragment;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class MposActivity extends SpireBaseActivity implements BasketChangedListener {

    private static String        logTag                     = MposActivity.class.getSimpleName();
    private static final int     REQUEST_CONFIG_OR_FIRMWARE_UPDATE_ACTIVITY = 11;
    @InjectView(R.id.toolbar)
    private Toolbar              toolbar;
    @InjectExtra("vendorId")
    private int                  vendorId;
    private VendorTwo vendor;

    MposActivityPresenter        presenter;
    @Inject
    private VendorDataService    vendorDataService;
    @Inject
    private DeviceInfoProvider   deviceInfoProvider;
    @Inject
    private ProfileService       profileService;
    @Inject
    private ExternalImageLoader  externalImageLoader;

    private ProgressDialog       progressDialog;

    /**
     * Used both when committing the fragment and when looking it up in onBackPressed, so the two
     * must stay equal.
     */
    private static final String FRAGMENT_MPOS_INIT = "MposInitFragment";

    /**
     * Both fields are set only by onBasketChanged.
     */
    ProductTwo selectedProduct = null;
    Basket              selectedBasket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpos_activity);
        LogUtil.d(logTag, "Vendor id from intent " + vendorId);
        vendor = vendorDataService.getVendorById(vendorId);
        setupActionBar();
        // After the activity is re-created the previously added fragment is found here, so a
        // second instance is not created.
        MposInitFragment fragment = (MposInitFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = MposInitFragment.newInstance(vendorId, FRAGMENT_MPOS_INIT);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, FRAGMENT_MPOS_INIT);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        // The presenter wraps whichever instance ends up in the container, reused or new.
        presenter = new MposActivityPresenter(fragment);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves vendorId under the same key the intent extra uses.
        outState.putInt("vendorId", vendorId);
        super.onSaveInstanceState(outState);
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.default_user_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refer friend, config update, firmware update, transactions and more are shown; change
        // password and contact us are hidden.
        MenuItem itemReferFriend = menu.findItem(R.id.menu_refer_friend);
        itemReferFriend.setVisible(true);
        MenuItem itemChangePassword = menu.findItem(R.id.menu_change_password);
        itemChangePassword.setVisible(false);
        MenuItem itemContactUs = menu.findItem(R.id.menu_contact_us);
        itemContactUs.setVisible(false);
        MenuItem itemConfigUpdate = menu.findItem(R.id.menu_config_update);
        itemConfigUpdate.setVisible(true);
        MenuItem itemFirmwareUpdate = menu.findItem(R.id.menu_firmware_update);
        itemFirmwareUpdate.setVisible(true);
        MenuItem itemTransactions = menu.findItem(R.id.menu_transactions);
        itemTransactions.setVisible(true);
        MenuItem itemMore = menu.findItem(R.id.menu_more);
        itemMore.setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // For the listed ids result stays false and nothing else happens; only unlisted ids are
        // logged and delegated to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_logout:
            case R.id.menu_transactions:
            case R.id.menu_more:
            case R.id.menu_refer_friend:
            case R.id.menu_config_update:
            case R.id.menu_firmware_update:
            case android.R.id.home:
                break;
            default:
                LogUtil.d(logTag, "What? " + item.getTitle());
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        MposInitFragment fragment = (MposInitFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_MPOS_INIT);
        // Back never reaches super.onBackPressed here; the fragment's dialog decides what happens.
        fragment.showBackDialog();
    }

    @Override
    public void onBasketChanged(String basketName, String productName) {
        // The basket comes from ProfileService and its products from VendorDataService, both
        // looked up by basketName.
        selectedBasket = profileService.getBasketByName(basketName);
        final List<ProductTwo> products = vendorDataService.getProductsInBasket(basketName);
        // There is no break, so the last product with a matching name wins. If none matches,
        // selectedProduct is left null.
        selectedProduct = null;
        for (final ProductTwo p : products) {
            if (p.name.equals(productName)) {
                selectedProduct = p;
            }
        }
    }
}
