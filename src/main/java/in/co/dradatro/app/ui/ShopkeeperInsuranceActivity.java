/*
 * Lets a shopkeeper ask for a policy from one vendor, picked by the injected vendor id. onCreate
 * loads that vendor, clears stored basket products, requests the vendor's flexi-charge products
 * and opens the policy web page. The products response fills the local store and the basket
 * spinner. Choosing a basket fills the product spinner, and the button sends a callback request
 * for the chosen basket and product. The request then ends in a dialog whose OK closes the screen.
 * Both requests share the progressDialog field.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataRequestJsonString;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ShopkeeperInsuranceActivity extends RoboHoloActivity {

	/**
	 * Replaced by each request. Cancel and response handlers dismiss whatever dialog the field
	 * holds at that moment.
	 */
	private ProgressDialog progressDialog;
	@Inject
	private VendorDataService vendorDataService;
	@Inject
	private ProfileService profileService;
	@Inject
	private ExternalImageLoader externalImageLoader;
	private static final String FORM_DOWNLOAD_LINK = "https://s3-eu-west-1.amazonaws.com/assets.shop.example/images/notification/Shopkeeper_Policy_Form_11_Sep.pdf";
	/**
	 * Read from the launching intent. It looks up the vendor and is sent in both requests.
	 */
	@InjectExtra("vendorId")
	private int vendorId;
	@Inject
	private DeviceInfoProvider deviceInfoProvider;
	@InjectView(R.id.spinner_product_name_flexi)
	Spinner productNameSpinnerFlexi;
	@InjectView(R.id.spinner_basket_name)
	Spinner basketName;
	@InjectView(R.id.form_download)
	private TextView formDownload;
	@InjectView(R.id.product_info)
	private TextView productInfo;
	@InjectView(R.id.toolbar)
	private Toolbar toolbar;
	@InjectView(R.id.enable_banking)
	private Button enableBanking;
	/**
	 * Must be loaded before setupActionBar, which reads its name and icon.
	 */
	private VendorTwo vendor;
	private static String LOG_TAG = ShopkeeperInsuranceActivity.class
			.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopkeeper_insurance);
		vendor = vendorDataService.getVendorById(vendorId);
		setupActionBar();
		// Stored basket products are cleared before the products request. The spinners are then
		// built only from this response's products.
		clearCacheData();
		callCustomerProductsApi();
		// The policy page opens on entry and again each time the product info text is tapped.
		callOfferHtml();
		enableBanking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callRegisterApi();
			}
		});
		formDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtil.downloadLink(ShopkeeperInsuranceActivity.this, FORM_DOWNLOAD_LINK);
			}
		});
		productInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callOfferHtml();
			}
		});
	}

	private void clearCacheData() {
		vendorDataService.clearBasketProducts();
	}
	private void callOfferHtml() {
		CommonUtil.showWebDialog(
				"http://a.shop.example/V1.6/ProductInfo/ShopkeeperP/ShopkeeperPolicy.html",
				this);
	}

	private void callRegisterApi() {
		// The spinners stay empty until the products response fills them and a basket is selected.
		// Until then a tap sends nothing.
		if (basketName.getSelectedItem() == null
				|| productNameSpinnerFlexi.getSelectedItem() == null) {
			return;
		}
		progressDialog = ProgressDialog.show(
				this,
				getString(R.string.label_getting_info),
				getString(R.string.label_please_wait),
				true,
				true,
				new ProgressDialog.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {

						progressDialog.dismiss();
					}
				});
		// The product is found by name among the selected basket's stored products. If names
		// repeat, the last match wins.
		List<ProductTwo> productTwos = vendorDataService
				.getProductsInBasket(basketName.getSelectedItem().toString());
		ProductTwo p = null;
		for (ProductTwo productTwo : productTwos) {
			if (productTwo.name.equals(productNameSpinnerFlexi
					.getSelectedItem().toString())) {
				p = productTwo;
			}
		}
		JSONObject request = new JSONObject();
		JSONObject para = new JSONObject();
		try {
			para.put("customerID", profileService.getUserId());
			para.put("cbid", p.CBID);
			// The basket id comes from the profile's basket with the selected name, not from the
			// product record.
			para.put("basketID",
					profileService.getBasketByName(basketName.getSelectedItem()
							.toString()).id);
			para.put("medium", 11);
			para.put("isRetailer", "1");
			para.put("vendorId", vendorId);
			para.put("isRetailer", "1");
			para.put("productID", p.id);
			para.put("deviceId", deviceInfoProvider.deviceId());
			para.put("sessionKey", profileService.getSessionKey());
			// The server expects the parameters wrapped as {"request": {...}}.
			request.put("request", para);
		} catch (JSONException e) {
		}

		RequestInfo requestInfo = RequestFactory
				.shopkeeperPolicyCallBackRequest(request.toString());
		// responseType returns null, so the response is read here through its string form rather
		// than as a typed object.
		BaseRequestListener listener = new BaseRequestListener(this, progressDialog) {
			@Override
			public Type responseType() {
				return null;
			}

			@Override
			public void onResponse(Object response) {
				if (NullChecker.isNotNull(progressDialog)
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				LogUtil.d(LOG_TAG, "Got response" + response.toString());
				try {
					JSONObject main = new JSONObject(response.toString());
					// The status sits under key "d". Only "Successful", in any letter case, counts
					// as success. Both outcomes show a dialog whose OK finishes the activity.
					String status = main.getString("d");
					if (status.equalsIgnoreCase("Successful")) {
						CommonUtil
								.showInternalDialog(
										progressDialog,
										ShopkeeperInsuranceActivity.this,
										"Your request has been sent.",
										R.string.label_success,
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										}
								);
					} else {
						CommonUtil.showInternalDialog(
								progressDialog,
								ShopkeeperInsuranceActivity.this,
								"Please try again later.",
								R.string.label_failed,
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										finish();
									}
								});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


		};
		DataRequestJsonString requestVolley = new DataRequestJsonString(
				requestInfo, listener);
		DradaTroApp.volleyQueue.add(requestVolley);

	}
	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(vendor.name.toUpperCase());
		actionBar.setIcon(externalImageLoader.fetchDrawable(getResources(),
				vendor.icon));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}
	private void callCustomerProductsApi() {
		// The dialog is indeterminate and cancelable, and cancelling only dismisses it.
		progressDialog = ProgressDialog.show(
				this,
				getString(R.string.label_getting_info),
				getString(R.string.label_please_wait),
				true,
				true,
				new ProgressDialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						progressDialog.dismiss();
					}
				});
		JSONObject request = new JSONObject();
		JSONObject para = new JSONObject();
		try {
			para.put("vendorId", vendorId);
			para.put("isFlexiCharge", "1");
			para.put("deviceId", deviceInfoProvider.deviceId());
			para.put("sessionKey", profileService.getSessionKey());
			request.put("request", para);
		} catch (JSONException e) {
		}
		RequestInfo requestInfo = RequestFactory.customerProducts(request
				.toString());
		// The click listener is handed to BaseRequestListener. It shows the error_failed_to_verify
		// failure dialog with the profile service.
		DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(
				requestInfo, new CallCustomerProductsListener(this, progressDialog,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								CommonUtil.showFailureDialog(progressDialog,
										ShopkeeperInsuranceActivity.this,
										profileService, true,
										getString(R.string.error_failed_to_verify));
							}
						}));

		DradaTroApp.volleyQueue.add(requestVolley);
	}
	/**
	 * Parses the products response as a DataResponse. It then fills the local product store, the
	 * basket records and the basket spinner, and wires basket selection.
	 */
	private class CallCustomerProductsListener extends
			BaseRequestListener {

		@Override
		public void onResponse(DataResponse response) {
			// Any status other than "Success", in any letter case, shows the server's message and
			// closes the screen. The first product carries the notification shown to the user;
			// without one, the progress dialog is just dismissed.
			if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
				List<ProductTwo> products = response.products;
				// An empty product list gives null here. In that case only the progress dialog is
				// dismissed and no notification is shown.
				ProductTwo core = products.isEmpty() ? null : products.get(0);
				if (NullChecker.isNotNull(core)
						&& NullChecker.isNotEmpty(core.notification)) {
					CommonUtil.showInternalDialog(progressDialog,
							ShopkeeperInsuranceActivity.this, profileService, false, false,
							core.notification, R.string.label_notification);
				} else if (NullChecker.isNotNull(progressDialog)
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Each product is stored under the vendor and the profile's active basket. It is
				// also added to a basket built from its own basketName and basketId. The basket
				// spinner is then rebuilt, so its final contents reflect every product handled.
				for (ProductTwo productTwo : products) {
					LogUtil.d(LOG_TAG, "adding product for vendors"
							+ productTwo.name);
					vendorDataService.addProduct(productTwo,
							profileService.getActiveBasket(), vendor);

					LogUtil.d(LOG_TAG, "adding product for basket"
							+ productTwo.basketName);
					Basket b = new Basket();
					b.name = productTwo.basketName;
					b.id = productTwo.basketId;
					vendorDataService.addProductToBasket(b, productTwo);

					String activeBasketName = profileService
							.getActiveBasket().name;

					List<Basket> baskets = vendorDataService
							.getAllBaskets();

					// Names are de-duplicated in first-seen order. For example, baskets A, B, A
					// give [A, B].
					List<String> names = new ArrayList<>();
					for (int i = 0; i < baskets.size(); i++) {
						if (!names.contains(baskets.get(i).name)) {
							names.add(baskets.get(i).name);
						}
					}
					// Points at the active basket's name and stays 0 if that name is missing. With
					// [A, B] and active basket B, the index is 1.
					int selectionIndex = 0;
					for (int i = 0; i < names.size(); i++) {
						if (names.get(i).equals(activeBasketName))
							selectionIndex = i;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(
							ShopkeeperInsuranceActivity.this,
							R.layout.simple_spinner_item, names);
					adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
					basketName.setAdapter(adapter);
					basketName
							.setSelection(selectionIndex);
					// With only one basket name there is nothing to choose, so the spinner is
					// disabled.
					if (names.size() < 2)
						basketName.setEnabled(false);
					else
						basketName.setEnabled(true);
					// Runs again for each product. Each call replaces the previous listener, so
					// one listener stays active.
					setSpinnersOnClickListeners();
				}
			} else {
				// Runs for a null response or a non-success status. It passes the response
				// message, or null when there is no response.
				CommonUtil.showFailureDialogActivityKill(progressDialog,
						ShopkeeperInsuranceActivity.this, profileService, false, true,
						NullChecker.isNotNull(response) ? response.message : null);
			}
		}

		@Override
		public Type responseType() {
			// The TypeToken supplies the DataResponse type used to parse the response.
			return new TypeToken<DataResponse>() {
			}.getType();

		}

		public CallCustomerProductsListener(Activity parent,
											ProgressDialog progressDialog,
											DialogInterface.OnClickListener listener) {
			super(parent, progressDialog, listener);
		}

		/**
		 * Server-side failures show fatal_server_error through the same call used for a
		 * non-success status.
		 */
		@Override
		public void onServerFailure(ParsedError error) {
			CommonUtil
					.showFailureDialogActivityKill(
							progressDialog,
							ShopkeeperInsuranceActivity.this,
							profileService, false, true,
							getString(R.string.fatal_server_error));
		}
	}

	/**
	 * On each basket selection, the product spinner is rebuilt from the stored products of that
	 * basket. Names are sorted alphabetically, and the spinner is disabled when there are fewer
	 * than two.
	 */
	private void setSpinnersOnClickListeners() {
		basketName
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						List<ProductTwo> productsForBaskets = vendorDataService
								.getProductsInBasket(basketName
										.getSelectedItem().toString());
						List<String> flexiProductNames = new ArrayList<>();

						for (ProductTwo p : productsForBaskets) {
							LogUtil.d(
									LOG_TAG,
									"Found product "
											+ p.name
											+ " for basket "
											+ basketName.getSelectedItem()
													.toString());
							flexiProductNames.add(p.name);
						}

						Collections.sort(flexiProductNames);
						ArrayAdapter<String> adapter = new ArrayAdapter<>(
								ShopkeeperInsuranceActivity.this,
								R.layout.simple_spinner_item,
								flexiProductNames);
						productNameSpinnerFlexi.setAdapter(adapter);
						if (flexiProductNames.size() < 2) {
							productNameSpinnerFlexi.setEnabled(false);
						} else {
							productNameSpinnerFlexi.setEnabled(true);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public void onBackPressed() {
		// finish is called after the superclass's back handling.
		super.onBackPressed();
		finish();
	}
}
