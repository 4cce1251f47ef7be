/*
 * Requests the customer's product for the vendor id given in the launch intent and, on success,
 * opens a purchase page in an external browser, then closes this screen. onCreate sets up the
 * action bar and calls callCustomerProductApi, which shows a progress dialog, wraps the request in
 * MainRequest, turns it into JSON with Gson and queues it on the app-wide Volley queue. The inner
 * listener receives the result: it dismisses the dialog and either builds the purchase URL or
 * hands a message to the CommonUtil failure dialogs. The progressBar field is the shared dialog
 * handle that showDialog sets and that disableDialog and the CommonUtil helpers receive.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.CustomerProductsApi;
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
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;

import javax.inject.Inject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ManpowerActivity extends RoboHoloActivity {

	private static final String TAG = ManpowerActivity.class.getSimpleName();
	@InjectView(R.id.toolbar)
	private Toolbar toolbar;
	@InjectView(R.id.webview)
	private WebView webview;
	@Inject
	private ProfileService profileService;
	@Inject
	private VendorDataService vendorDataService;
	@Inject
	private DeviceInfoProvider deviceInfoProvider;
	/**
	 * Filled from the intent extra "vendorId"; sent in the request body and again as VendorID in
	 * the purchase URL.
	 */
	@InjectExtra("vendorId")
	private int vendorId;
	/**
	 * Reassigned by showDialog and setupWebView, so the dismiss calls act only on the most
	 * recently shown dialog.
	 */
	ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manpower);
		setupActionBar();
		callCustomerProductApi();
	}

	@SuppressWarnings("deprecation")
	private void setupWebView(String url) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		progressBar = ProgressDialog.show(this,
				getString(R.string.label_please_wait), "Loading...");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.d(TAG, "Processing webview url click...");
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of passing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtil.d(TAG, "Finished loading URL: " + url);
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				LogUtil.d(TAG, "Error: " + description);
				Toast.makeText(ManpowerActivity.this,
						"Oh no! " + description, Toast.LENGTH_SHORT).show();
				alertDialog.setTitle("Error");
				alertDialog.setMessage(description);
				// The OK button has an empty handler; the dialog closes on click without further
				// action.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		});
		webview.loadUrl(url);
	}

	private void setupActionBar() {
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(getResources().getDrawable(R.drawable.app_icon));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void callCustomerProductApi() {
		// The dialog is shown before the request is queued so it is already up if a fast response
		// arrives; every listener path except onNetworkFailure calls disableDialog or passes
		// progressBar to CommonUtil.
		showDialog();
		CustomerProductsApi customerProductsApi;
		customerProductsApi = new CustomerProductsApi(vendorId, "1",
				deviceInfoProvider.deviceId(), profileService.getSessionKey());
		MainRequest<CustomerProductsApi> mainRequest = new MainRequest<CustomerProductsApi>(
				customerProductsApi);
		Gson gson = new Gson();
		// Gson serialises the MainRequest wrapper with the CustomerProductsApi payload; the
		// resulting JSON string becomes the body of the customerProducts request.
		String request = gson.toJson(mainRequest);
		RequestInfo requestInfo = RequestFactory.customerProducts(request
				.toString());
		DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(
				requestInfo, new CallCustomerProductsListener(null, null));
		// Sending is asynchronous: the callbacks of CallCustomerProductsListener below run when
		// Volley delivers a result.
		DradaTroApp.volleyQueue.add(requestVolley);
	}

	private void showFailureDialog(boolean isUnlockRequired,
			boolean isPasswordRequired, String message) {
		CommonUtil.showFailureDialogActivityKill(progressBar, this, profileService,
				isUnlockRequired, isPasswordRequired, message);
	}

	private void showServerFailureDialog() {
		CommonUtil.showFailureDialogActivityKill(progressBar, this, profileService, false, true,
				getString(R.string.fatal_server_error));
	}

	private void disableDialog() {
		// Guards the case where no dialog has been shown yet, so progressBar is still null.
		if (NullChecker.isNotNull(progressBar) && progressBar.isShowing()) {
			progressBar.dismiss();
		}
	}

	private void showDialog() {
		progressBar = ProgressDialog.show(this,
				getString(R.string.label_please_wait),
				getString(R.string.label_loading));
	}

	private void showNotificationDialog(String message) {
		CommonUtil.showInternalDialog(progressBar, this, profileService, false, false, message,
				R.string.label_notification);
	}

	private class CallCustomerProductsListener extends BaseRequestListener {

		public CallCustomerProductsListener(Activity parent,
				ProgressDialog progressDialog) {
			super(parent, progressDialog);
		}

		@Override
		public void onResponse(DataResponse response) {
			// Only a status equal to "Success", ignoring case, moves on to the purchase page; any
			// other status shows the server's message and closes the screen.
			if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
				disableDialog();
				// A success status with no products is treated like a server error; the return
				// keeps get(0) below from running on an empty list.
				if (response.products.isEmpty()) {
					showServerFailureDialog();
					return;
				}
				// Only the first product in the list is used.
				final ProductTwo core = (ProductTwo) response.products.get(0);
				if (NullChecker.isNotNull(core)
						&& NullChecker.isNotEmpty(core.notification)) {
					showNotificationDialog(core.notification);
				}

				// The query string carries basket and CB ids, the logged-in user's id, mobile and
				// session key, the fixed PurchaseMedium value 11, the vendor id and the product
				// id, each joined in as it stands.
				String url = "https://bc.shopfront.example/shopfront" + "?BasketID="
						+ core.basketId + "&CBID=" + core.CBID + "&CustomerID="
						+ profileService.getUserId() + "&RegisterMobile="
						+ profileService.getUserMobile() + "&Session="
						+ profileService.getSessionKey() + "&PurchaseMedium="
						+ 11 + "&VendorID=" + vendorId + "&ProductID="
						+ core.id;

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				// Needed because the browser is started as a separate task and this activity
				// finishes right after.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Pinning the package makes startActivity throw ActivityNotFoundException when
				// that browser is missing, which sends control to the catch block.
				intent.setPackage("com.android.chrome");
				try {
					startActivity(intent);
					finish();
				} catch (ActivityNotFoundException ex) {
					// Chrome browser presumably not installed so allow user to choose instead
					finish();
					// With the package cleared, the system resolves any app that handles
					// ACTION_VIEW for this URI.
					intent.setPackage(null);
					startActivity(intent);
				}

			} else {
				disableDialog();
				// When response itself is null the dialog gets a null message.
				showFailureDialog(false, true, NullChecker.isNotNull(response) ? response.message : null);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			disableDialog();
			showFailureDialog(false, true, error.getMessage());
		}

		@Override
		public void onNetworkFailure(ParsedError error) {
			super.onNetworkFailure(error);
			// The message comes from the static ParsedError.dataResponse, not from the error
			// argument.
			showFailureDialog(false, true, ParsedError.dataResponse.message);
		}

		@Override
		public void onAuthFailure(ParsedError error) {
			super.onAuthFailure(error);
			disableDialog();
			showFailureDialog(false, true, ParsedError.dataResponse.message);
		}

		@Override
		public void onServerFailure(ParsedError error) {
			// Shows the fixed fatal_server_error string; the error details are not used.
			showServerFailureDialog();
		}

		@Override
		public Type responseType() {
			// The anonymous TypeToken subclass captures DataResponse as a runtime Type for parsing
			// the response.
			return new TypeToken<DataResponse>() {
			}.getType();
		}

	}

}
