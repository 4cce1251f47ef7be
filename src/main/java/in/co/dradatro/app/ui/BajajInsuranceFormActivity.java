/*
 * Hosts the insurance form flow for one vendor. The vendor id comes from the launching intent's
 * "vendorId" extra; the vendor it names supplies the toolbar title and icon, and a vehicle details
 * fragment is placed in the container. Fragments share the chosen basket and product through this
 * activity's setters and getters. Both the back key and the Up button go through a confirmation
 * dialog. Answering yes clears the stored form data and closes the activity.
 */
package in.co.dradatro.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.fragments.BajajVehicleDetailsFragment;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.BajajStorageManager;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BajajInsuranceFormActivity extends RoboHoloActivity {
    private static String LOG_TAG = BajajInsuranceFormActivity.class.getSimpleName();

    @Inject private ProfileService profileService;
    @Inject private VendorDataService vendorDataService;
    @Inject private ExternalImageLoader externalImageLoader;
    @Inject private DeviceInfoProvider deviceInfoProvider;
    private ProgressDialog progressDialog;
    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @InjectExtra("vendorId")
    private int vendorId;
    private VendorTwo vendor;
    private Basket selectedBasket;
    private String selectedProduct;
    private int cnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_insurance_form);
        // The vendor must be loaded before setupActionBar, which reads its name and icon.
        vendor = vendorDataService.getVendorById(vendorId);

        setupActionBar();


        String tag = "BajajVehicleDetailsFragment";
        // The tag passed here is the fragment's own argument; replace swaps out whatever fragment
        // is already in the container.
        Fragment newFragment = BajajVehicleDetailsFragment.newInstance(vendorId, tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void setupActionBar() {
        // The toolbar has to be set as the support action bar first, or getSupportActionBar has
        // nothing to configure.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(vendor.name.toUpperCase());
        actionBar.setIcon(externalImageLoader.fetchDrawable(getResources(), vendor.icon));
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Up goes through the same confirmation as the back key, so the form is never left
            // without a prompt.
            case android.R.id.home:
                showBackDialog();
                return true;
            case R.id.menu_change_password:
                intent = new Intent(this, ChangePasswordActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_contact_us:
                intent = new Intent(this, OffersActivity.class);
                intent.putExtra("link", "http://a.shopping-app.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
                intent.putExtra("title", getString(R.string.label_contact_us));
                startActivity(intent);
                return true;
            case R.id.menu_logout:
                // Logs out and finishes this screen before opening login. On API levels above 10
                // the NEW_TASK and CLEAR_TASK flags wipe the whole task stack. Older levels lack
                // CLEAR_TASK and fall back to CLEAR_TOP.
                profileService.logout();
                finish();

                intent = new Intent(this, LoginActivity.class);

                int currentapiVersion = CommonUtil.getApiVersion();
                intent.setFlags(currentapiVersion > Build.VERSION_CODES.GINGERBREAD_MR1 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        : Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                return true;
            default:
                LogUtil.d(LOG_TAG, "What? " + item.getTitle());
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the basket that profileService resolves for the name, not the name itself, so later
     * getBasket calls need no lookup.
     */
    public void setBasket (String name) {
        selectedBasket = profileService.getBasketByName(name);
    }

    public Basket getBasket () {
        return selectedBasket;
    }

    /**
     * Only the product name is kept; fragments read it back through getProduct.
     */
    public void setProduct (String name) {
        selectedProduct = name;
    }

    public String getProduct () {
        return selectedProduct;
    }

    @Override
    public void onBackPressed() {
        showBackDialog();
    }

    public void showBackDialog () {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("Do you want to cancel the transaction?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.label_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
                // Stored form data is cleared before finishing, so a later visit starts with an
                // empty form. The No button only dismisses the dialog and keeps the current form
                // state.
                BajajStorageManager.clearData(BajajInsuranceFormActivity.this);
                BajajInsuranceFormActivity.this.finish();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LogUtil.d(LOG_TAG, "Policy purchase canceled");
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
