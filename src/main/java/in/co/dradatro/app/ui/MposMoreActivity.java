/*
 * Shows the mPOS details screen for one product. On creation it resolves the basket and product
 * named in the intent extras, posts a JSON details request through the shared Volley queue, and
 * fills the email and serial views when a successful response arrives. A blocking progress dialog
 * stays up from the request until the listener or its base class dismisses it. The video and PDF
 * links open a language dialog. The choice either starts the in-app YouTube player with a fixed
 * video id or hands a PDF URL to whatever app views it.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.CustomerMposDetailsRequest;
import in.co.dradatro.app.models.MainRequest;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.List;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class MposMoreActivity extends RoboHoloActivity {

    private static final String logTag = MposMoreActivity.class.getSimpleName();

    /**
     * Video ids passed as the linkId extra to YouTubePlayerActivity; the language dialog picks one
     * of the two.
     */
    private static final String BIJLIPAY_VIDEO_ENG = "h-JDDi2QvCc";
    private static final String BIJLIPAY_VIDEO_HINDI = "8mB5iqw6P6s";

    @Inject
    private DeviceInfoProvider deviceInfoProvider;

    @InjectView(R.id.email)
    private TextView email;

    @InjectView(R.id.serial)
    private TextView serial;

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @InjectView(R.id.mpos_vdo_link)
    private TextView vdo;

    @InjectView(R.id.mpos_pdf_link)
    private TextView pdf;

    @Inject
    private VendorDataService vendorDataService;

    /**
     * Package-private and read by the inner listener through the outer instance, so the same
     * dialog is dismissed on success.
     */
    ProgressDialog progressDialog;

    @Inject
    private ProfileService profileService;

    /**
     * Holds the most recent language dialog so the radio buttons' click handlers, built before the
     * dialog exists, can dismiss it; it is assigned before show, so it is set by the time any
     * click arrives.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mpos_more);
        setupActionBar();
        // The last two arguments make it indeterminate and not cancelable, so the user cannot
        // dismiss it while the request runs.
        progressDialog = ProgressDialog.show(this, getString(R.string.label_loading),
                getString(R.string.label_please_wait), true, false);
        // The intent must carry basketName, productName and vendorId extras, since getExtras() and
        // the basket lookup result are used without checks.
        Basket selectedBasket = profileService.getBasketByName(getIntent().getExtras().getString("basketName"));
        ProductTwo selectedProduct = null;
        List<ProductTwo> products = vendorDataService.getProductsInBasket(selectedBasket.name);
        // The loop keeps scanning after a match, so with duplicate names the last match is used;
        // the extras must name a product in this basket because selectedProduct is dereferenced
        // below.
        for (ProductTwo p : products) {
            if (p.name.equals(getIntent().getExtras().getString("productName"))) {
                selectedProduct = p;
            }
        }

        // The basket is looked up again by name only to read its id; the product supplies its id,
        // CBID and category, and the profile supplies user id, mobile and session key.
        CustomerMposDetailsRequest customerMposDetailsRequest = new CustomerMposDetailsRequest(getIntent().getExtras().getInt("vendorId"), selectedProduct.id,
                profileService.getBasketByName(selectedBasket.name).id, profileService.getUserId(), selectedProduct.CBID, selectedProduct.productCategoryId,
                profileService.getUserMobile(), deviceInfoProvider.deviceId(), profileService.getSessionKey());
        // MainRequest wraps the payload, and Gson serializes the whole wrapper to the JSON string
        // the request factory receives.
        MainRequest<CustomerMposDetailsRequest> mainRequest = new MainRequest<CustomerMposDetailsRequest>(customerMposDetailsRequest);
        Gson gson = new Gson();
        String request = gson.toJson(mainRequest);

        RequestInfo requestInfo = RequestFactory.getCustomerMposDetails(request.toString());
        // The listener gets this activity and its progressDialog, so the base listener can dismiss
        // it on failure. onResponse dismisses it on success.
        DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(
                requestInfo, new GetCustomerMposDetailsListener(MposMoreActivity.this, progressDialog));
        // Adding to the queue only schedules the call; onCreate returns at once and results arrive
        // through the listener.
        DradaTroApp.volleyQueue.add(requestVolley);
        vdo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog(true);
            }
        });
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog(false);
            }
        });
    }

    /**
     * The vdo parameter shadows the field of the same name and chooses between playing a video and
     * opening a PDF. Each radio button acts as soon as it is clicked and then dismisses the
     * dialog, so no confirm button is needed.
     */
    private void showLanguageDialog(final boolean vdo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Language");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // One LayoutParams instance is shared by the container and both buttons, giving each
        // wrap-content size and 10-pixel margins.
        LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lyParams.setMargins(10, 10, 10, 10);
        linearLayout.setPadding(5, 5, 5, 5);
        linearLayout.setLayoutParams(lyParams);
        RadioButton rb = new RadioButton(this);
        rb.setLayoutParams(lyParams);
        rb.setPadding(5, 5, 5, 5);
        rb.setText("हिंदी");
        // The Hindi label is drawn with a font loaded from the app assets; a new Typeface is
        // created each time the dialog opens.
        Typeface fontHindi = Typeface.createFromAsset(getAssets(), "Ananda_Lipi_Bold_Cn_Bt.ttf");
        rb.setTypeface(fontHindi);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vdo) {
                    startVideoActivity(BIJLIPAY_VIDEO_HINDI);
                } else {
                    startDownload("https://assets.example/product-info/mpos_product_info_hindi.pdf");
                }
                alertDialog.dismiss();
            }
        });
        linearLayout.addView(rb);

        RadioButton rb1 = new RadioButton(this);
        rb1.setLayoutParams(lyParams);
        rb1.setPadding(5, 5, 5, 5);
        rb1.setText("English");
        rb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vdo) {
                    startVideoActivity(BIJLIPAY_VIDEO_ENG);
                } else {
                    startDownload("https://assets.example/product-info/mpos_product_info_english.pdf");
                }
                alertDialog.dismiss();
            }
        });
        linearLayout.addView(rb1);
        builder.setView(linearLayout);
        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Opens the in-app player, passing the video id under the linkId extra.
     */
    public void startVideoActivity(String id) {
        LogUtil.d(logTag, "youtube id " + id);
        Intent i = new Intent(MposMoreActivity.this, YouTubePlayerActivity.class);

        i.putExtra("linkId", id);
        startActivity(i);
    }

    /**
     * Fires an ACTION_VIEW intent for the URL, so an installed browser or viewer app opens the
     * file.
     */
    public void startDownload(String url) {
        LogUtil.d(logTag, "Link for download " + url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Uses the injected toolbar as the action bar, showing the app icon and an up arrow instead of
     * a title.
     */
    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Up navigation closes this screen; every item, handled or not, is reported as consumed by
     * returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Handles the details response. The failure callbacks only delegate to BaseRequestListener,
     * which was given the progress dialog for dismissal.
     */
    private class GetCustomerMposDetailsListener extends BaseRequestListener {

        public GetCustomerMposDetailsListener(Activity parent, ProgressDialog progressDialog) {
            super(parent, progressDialog);
        }

        @Override
        public void onResponse(DataResponse response) {
            // The isShowing check keeps the dialog from being dismissed twice.
            if(NullChecker.isNotNull(MposMoreActivity.this.progressDialog) && MposMoreActivity.this.progressDialog.isShowing())
                MposMoreActivity.this.progressDialog.dismiss();
            // Only a case-insensitive Success status fills the views; any other status or a null
            // response leaves email and serial as they were.
            if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
                email.setText(response.email);
                serial.setText(response.deviceSerial);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
        }

        @Override
        public void onNetworkFailure(ParsedError parsedError) {
            super.onNetworkFailure(parsedError);
        }

        @Override
        public void onAuthFailure(ParsedError parsedError) {
            super.onAuthFailure(parsedError);
        }

        @Override
        public void onServerFailure(ParsedError parsedError) {
            super.onServerFailure(parsedError);
        }

        /**
         * Gives the parsing code the concrete type to deserialize the body into; the anonymous
         * TypeToken subclass captures DataResponse.
         */
        @Override
        public Type responseType() {
            return new TypeToken<DataResponse>() {
            }.getType();
        }
    }
}
