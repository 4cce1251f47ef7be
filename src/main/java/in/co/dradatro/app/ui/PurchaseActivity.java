/*
 * Runs a purchase screen whose form is built at run time from validator records the server returns
 * for a vendor. onCreate either hands certain vendor ids to other screens or calls init, which
 * clears cached products and validators and requests the customer's products. The reply listener
 * stores the products and validators, then fills the basket and product spinners. Choosing a
 * product clears the old dynamic views and posts a message; its handler adds one view per
 * validator, so child i of the form pairs with validator i - viewOffest. Buttons in the form
 * validate the inputs, then send verify or purchase requests built by reading the same views back
 * in that order; for vendor 318 a stored verify reply is required before a purchase is sent.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.CustomerInfo;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.Validators;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.BaseRequestListenerTwo;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataRequestJsonJsonTwo;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.OkHttpStack;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.ParsedErrorTwo;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.CustomerInfoService;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.PurchaseService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Widget tags carry state between steps. basketName holds the verify button, a list of the date
 * field and its validator, the last verify reply, and the insured mobile and email. flexiSection
 * holds the purchase button when a verify step exists. productNameSpinnerFlexi holds the link
 * validator. The form builder and onVerify set these tags, and later clicks and replies read them.
 */
public class PurchaseActivity extends RoboHoloActivity {

	private static final String LOG_TAG = PurchaseActivity.class.getSimpleName();

	private static final int DEFAULT_VIEW_OFFSET = 2; // 2 views are anyway there in the ui

	/**
	 * Base id for the radio buttons of a type 14 group, counted upward: options A~B~C become ids
	 * 1001, 1002 and 1003.
	 */
	private static final int RADIOBUTTON_ID = 1001;

	/**
	 * Message code that makes the handler rebuild the dynamic views for the selected product.
	 */
	private static final int STEP_ONE_COMPLETE = 0;

	/**
	 * Validator type that yields a verify button; when present, the purchase button starts hidden
	 * until a verify reply arrives.
	 */
	private static final int VERIFY_INPUT_TYPE = 9;

	/**
	 * Child index in flexiSection where the validator-driven views start. onCreate sets it before
	 * init, and every reader maps child i to validator i - viewOffest.
	 */
	private int viewOffest;

	@InjectExtra("category")
	private String category;

	/**
	 * Decides routing in onCreate and several vendor-specific branches below; it is also sent in
	 * the products request.
	 */
	@InjectExtra("vendorId")
	private int vendorId;

	@InjectView(R.id.spinner_basket_name)
	Spinner basketName;

	@InjectView(R.id.spinner_product_name_flexi)
	Spinner productNameSpinnerFlexi;

	@InjectView(R.id.text_recharge_due)
	TextView dueText;

	@InjectView(R.id.toolbar)
	private Toolbar toolbar;

	@InjectView(R.id.flexi_purchase_section)
	LinearLayout flexiSection;

	/**
	 * Shared by every request: each request replaces it with a new dialog and passes that instance
	 * to its listener, which then dismisses the dialog of its own request.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Looked up in onCreate; setupActionBar reads its name and icon, and stored products are
	 * linked to it.
	 */
	private VendorTwo vendor;

	@Inject
	private ExternalImageLoader externalImageLoader;

	@Inject
	private DeviceInfoProvider deviceInfoProvider;

	@Inject
	private VendorDataService vendorDataService;

	@Inject
	private ProfileService profileService;

	@Inject
	private CustomerInfoService customerInfoService;

	@Inject
	private PurchaseService purchaseService;

	/**
	 * The vendor is looked up before the switch so that init can use it for the action bar. Ids
	 * 327, 330, 332 and 334 pass the vendor id to another activity and finish this one. Id 318
	 * first opens the plans page, then builds the form with one extra leading view. Every other id
	 * builds the standard form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase);
		LogUtil.d(LOG_TAG, "Vendor id from intent " + vendorId);
		vendor = vendorDataService.getVendorById(vendorId);

		switch (vendorId) {
		case 327:
			Intent intent = new Intent(this, BajajInsuranceFormActivity.class);
			intent.putExtra("vendorId", vendorId);
			startActivity(intent);
			finish();
			break;
		case 318:
			// The plans page loads in its own dialog while init starts the products request behind
			// it.
			showInsurancePlans();
			// one extra view (the policy plans link) comes before the dynamic views
			viewOffest = 3;
			init();
			break;
		case 330:
			Intent mpos = new Intent(this, MposActivity.class);
			mpos.putExtra("vendorId", vendorId);
			startActivity(mpos);
			finish();
			break;
		case 332:
			Intent shopkeeperInsuranceIntent = new Intent(this, ShopkeeperInsuranceActivity.class);
			shopkeeperInsuranceIntent.putExtra("vendorId", vendorId);
			startActivity(shopkeeperInsuranceIntent);
			finish();
			break;
		case 334:
			Intent manpowerIntent = new Intent(this, ManpowerActivity.class);
			manpowerIntent.putExtra("vendorId", vendorId);
			startActivity(manpowerIntent);
			finish();
			break;
		default:
			viewOffest = DEFAULT_VIEW_OFFSET;
			init();
			break;
		}
	}

	/**
	 * The order matters: the cache is cleared before the request goes out, so the reply listener
	 * fills it with fresh data only. When the customer info service reports invalid info, the copy
	 * saved under customer_info is fed back through its onResponse, and a read failure leaves the
	 * service as it was. onPurchase later reads the mobile number from this info.
	 */
	private void init() {
		setupActionBar();
		// dont use cached basket products, or product validators
		// always call the api
		clearCache();
		callCustomerProductsApi();

		if (NullChecker.isNull(customerInfoService) || !customerInfoService.isInfoValid()) {
			try {
				customerInfoService.onResponse(StorageManager.get(this,
						"customer_info", CustomerInfo.class));
			} catch (IOException e) {
			}
		}

	}

	private void clearCache() {
		vendorDataService.clearBasketProducts();
		vendorDataService.removeValidators();
	}

	/**
	 * Sends the products request for this vendor, and CallCustomerProductsListener builds the form
	 * from the reply. The user can cancel the progress dialog, which only dismisses it. The body
	 * has the shape request: {vendorId, isFlexiCharge "1", deviceId, sessionKey}.
	 */
	private void callCustomerProductsApi() {
		progressDialog = ProgressDialog.show(PurchaseActivity.this,
				getString(R.string.label_getting_info),
				getString(R.string.label_please_wait), true, true,
				new OnCancelListener() {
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
			para.put("deviceId",deviceInfoProvider.deviceId());
			para.put("sessionKey", profileService.getSessionKey());
			request.put("request", para);
		} catch (JSONException ex) {
		}

		RequestInfo requestInfo = RequestFactory.customerProducts(request.toString());
		// The third argument is a click handler that shows the failure dialog with the verify
		// error text.
		DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(requestInfo, new CallCustomerProductsListener(this, progressDialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtil.showFailureDialog(progressDialog, PurchaseActivity.this, profileService, true, getString(R.string.error_failed_to_verify));
			}
		}));
		// The request runs asynchronously; all further work on the reply happens in
		// CallCustomerProductsListener.
		DradaTroApp.volleyQueue.add(requestVolley);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.default_user_menu, menu);
		return true;
	}

	/**
	 * Home (up) behaves like back, so vendor 318 asks for confirmation first. Logout clears the
	 * profile, closes this screen and starts login as a fresh task.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (vendorId == 318) {
				showBackDialog();
			} else {
				finish();
			}
			return true;
		case R.id.menu_change_password:
			Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
			startActivity(changePasswordIntent);
			return true;
		case R.id.menu_contact_us:
			Intent contactUsIntent = new Intent(this, OffersActivity.class);
			contactUsIntent.putExtra("link", "http://app.example/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html");
			contactUsIntent.putExtra("title", getString(R.string.label_contact_us));
			startActivity(contactUsIntent);
			return true;
		case R.id.menu_logout:

			profileService.logout();

			finish();

			// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices fall back to
			// CLEAR_TOP.
			Intent intent = new Intent(this, LoginActivity.class);
			// Clear the task stack
			intent.setFlags(CommonUtil.getApiVersion() > 10
					? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
					: Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
			return true;
		}
		// Reached only for items not handled above; the superclass decides the result.
		LogUtil.d(LOG_TAG, "What? " + item.getTitle());
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Needs vendor to be loaded already, as onCreate does before calling init.
	 */
	private void setupActionBar() {
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(vendor.name.toUpperCase());
		actionBar.setIcon(externalImageLoader.fetchDrawable(getResources(), vendor.icon));
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/*
	 * ---------------------------VALIDATION CODE-----------------------------------
	 */

	private boolean vaidateNonSunFlexiPurchase() {

		// Checks the dynamic views against the selected product's validators and returns false at
		// the first failure; true means every checked view passed. Views with no matching branch
		// pass as they are, such as buttons, labels and section headers. Child i is checked with
		// validator i - viewOffest, the order in which setViewForProduct built them.
		boolean valid = true;
		int count = flexiSection.getChildCount();

		List<ProductTwo> products = vendorDataService.getProductsInBasket(basketName
				.getSelectedItem().toString());

		// This product lookup is repeated in the handler, onPurchase and onVerify. The last
		// product in the selected basket whose name equals the selected name wins, and a product
		// of category 2 uses the validators stored under id 0. Example: a category 2 product with
		// id 57 reads validators for 0, while a category 1 product with id 57 reads those for 57.
		int productId = 0;
		ProductTwo rechargeProduct = new ProductTwo();
		for (ProductTwo p : products) {
			if (p.name.equals(productNameSpinnerFlexi.getSelectedItem().toString())) {
				rechargeProduct = p;
			}
		}
		if (rechargeProduct.productCategoryId != 2) {
			productId = rechargeProduct.id;
		}

		List<Validators> validators = vendorDataService.getValidationsForProduct(productId);

		for (int i = viewOffest; i < count; i++) {
			int t = i - viewOffest;
			View view = flexiSection.getChildAt(i);
			if (view instanceof EditText) {
				// Type 12 is the read-only date field, which has no regex to match, so it only has
				// to be filled.
				if (validators.get(t).type == 12) {
					if (NullChecker.isEmpty(((EditText) view).getText().toString())) {
						valid = setErrorAndFocus((EditText) view, validators.get(t).error, valid);
						return valid;
					}
				} else {
					// Other text fields must be non-empty, and their trimmed text must match the
					// whole regex, because matches() anchors at both ends. With [0-9]{4}, " 1234 "
					// passes and "123" fails.
					if (NullChecker.isEmpty(((EditText) view).getText().toString())
							|| !Pattern.compile(validators.get(t).regex)
									.matcher(((EditText) view).getText().toString().trim())
									.matches()) {
						valid = setErrorAndFocus((EditText) view, validators.get(t).error, valid);
						return valid;
					}
				}
			} else if (view instanceof Spinner) {
				// Position 0 is the Select prompt that setViewForProduct adds, so it counts as no
				// choice.
				if (((Spinner) view).getSelectedItemPosition() == 0) {
					valid = false;
					Toast.makeText(this, validators.get(t).error, Toast.LENGTH_LONG).show();
					return valid;
				}
			} else if (view instanceof CheckBox) {
				if (!((CheckBox) view).isChecked()) {
					valid = false;
					Toast.makeText(this, validators.get(t).error, Toast.LENGTH_LONG).show();
					return valid;
				}
			} else if (view instanceof LinearLayout) {
				// Id 1101 marks a type 14 radio layout. The type 11 section header is also a
				// LinearLayout, but it has no such id and is skipped.
				if (((LinearLayout) view).getId() == 1101) {

					for (int k = 0; k < ((LinearLayout) view).getChildCount(); k++) {
						if (((LinearLayout) view).getChildAt(k) instanceof RadioGroup) {
							RadioGroup child = (RadioGroup) ((LinearLayout) view).getChildAt(k);
							int checkedId = child.getCheckedRadioButtonId();
							// RadioGroup reports -1 when no button is checked.
							if (checkedId == -1) {
								valid = false;
								Toast.makeText(this, validators.get(t).error, Toast.LENGTH_LONG)
										.show();
								return valid;
							}
						}
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Sets the error on the field, and moves focus there only when no earlier failure was found,
	 * that is, while valid is still true. It always returns false, so callers can assign its
	 * result straight to valid.
	 */
	private boolean setErrorAndFocus(EditText editText, String message, boolean valid) {
		editText.setError(message);
		if (valid) {
			editText.requestFocus();
		}
		return false;
	}

	/*
	 * ---------------------------VALIDATION CODE ENDS-----------------------------------
	 */

	/*
	 * ---------------------------DYNAMIC VIEW RENDERING CODE-----------------------------------
	 */
	private void handleDynamicView() {
		// Rebuilds the two fixed views. It empties flexiSection, fills the basket spinner with
		// each basket name once in first-seen order, and preselects the profile's active basket.
		// Example: baskets A, B, A with B active give the entries A, B and selection 1; if the
		// active name is absent, entry 0 is selected. Any exception leaves the form as far as it
		// got.
		try {
			flexiSection.removeAllViews();
			String activeBasketName = profileService.getActiveBasket().name;
			List<Basket> baskets = vendorDataService.getAllBaskets();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < baskets.size(); i++) {
				if (!names.contains(baskets.get(i).name)) {
					names.add(baskets.get(i).name);
				}
			}
			int selectionIndex = 0;
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(activeBasketName)) {
					selectionIndex = i;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.simple_spinner_item, names);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			basketName.setAdapter(adapter);
			basketName.setSelection(selectionIndex);
			flexiSection.addView(basketName);
			// A single basket leaves nothing to choose, so the spinner is shown but disabled.
			if (names.size() < 2) {
				basketName.setEnabled(false);
			}
			// The listeners are set before the product spinner is added. Selecting a basket fills
			// the product spinner, and selecting a product starts the rebuild.
			setSpinnersOnClickListeners();
			flexiSection.addView(productNameSpinnerFlexi);
		} catch (Exception e) {

		}
	}

	private void setSpinnersOnClickListeners() {
		// On each basket selection, the product spinner is refilled with that basket's product
		// names and is disabled when it has at most one. Its own listener is replaced each time;
		// that listener passes the current child count to removeViews, which clears the old
		// dynamic views and triggers the rebuild.
		basketName.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				List<ProductTwo> productsForBaskets = vendorDataService
						.getProductsInBasket(basketName.getSelectedItem().toString());
				List<String> flexiProductNames = new ArrayList<String>();
				for (ProductTwo p : productsForBaskets) {
					LogUtil.d(LOG_TAG,
							"Found product " + p.name + " for basket "
									+ basketName.getSelectedItem().toString());
					flexiProductNames.add(p.name);
				}
				// The spinner shows the names in alphabetical order, not in server order. Later
				// lookups find the product by name, so the position does not matter.
				Collections.sort(flexiProductNames);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(PurchaseActivity.this,
						R.layout.simple_spinner_item, flexiProductNames);

				productNameSpinnerFlexi.setAdapter(adapter);

				if (flexiProductNames.size() < 2) {
					productNameSpinnerFlexi.setEnabled(false);
				} else {
					productNameSpinnerFlexi.setEnabled(true);
				}
				productNameSpinnerFlexi
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {

								int count = flexiSection.getChildCount();
								LogUtil.d(LOG_TAG, "child count is " + count);
								removeViews(count);

							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}

						});

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Created with the activity, so it handles messages on the main thread, where views may be
	 * changed. On STEP_ONE_COMPLETE it resolves the selected product and shows its notification in
	 * dueText. For vendor 318 it adds the plans link first, then it builds the validator views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case STEP_ONE_COMPLETE:
				int productId = 0;
				List<ProductTwo> products = vendorDataService
						.getProductsInBasket(basketName.getSelectedItem().toString());
				ProductTwo rechargeProduct = new ProductTwo();
				for (ProductTwo p : products) {
					if (p.name.equals(productNameSpinnerFlexi.getSelectedItem().toString())) {
						rechargeProduct = p;
					}
				}

				if (rechargeProduct.productCategoryId != 2) {
					productId = rechargeProduct.id;
				}

				LogUtil.d(LOG_TAG, "validators for product id: " + productId);
				dueText.setText(rechargeProduct.notification);
				// This link takes index 2, which is why vendor 318 uses an offset of 3 and
				// removeViews starts one lower for it.
				if (vendorId == 318) {
					TextView tv = new TextView(PurchaseActivity.this);
					LayoutParams tvLayoutParams = new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					tvLayoutParams.setMargins(0, 10, 0, 0);
					tv.setLayoutParams(tvLayoutParams);
					tv.setText("Please click here to view Policy Plans");
					tv.setTextColor(Color.parseColor("#0000FF"));
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					tv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View clicked) {
							showInsurancePlans();
						}
					});
					flexiSection.addView(tv);
				}
				List<Validators> validators = null;
				validators = vendorDataService.getValidationsForProduct(productId);
				setViewForProduct(validators);
				break;
			}
		}

	};

	/**
	 * Clears the old dynamic views before the rebuild. A count of at most 1 does nothing, not even
	 * the rebuild. For vendor 318 the start is one lower, so the plans link goes too: with 7
	 * children the loop removes indexes 2 to 6. Each child reference is taken before any removal,
	 * because the removals run later from task callbacks on the main thread, so the indexes stay
	 * valid while the loop runs.
	 */
	protected void removeViews(int count) {

		int offset = viewOffest;
		if (count > 1) {
			if (vendorId == 318) {
				offset = viewOffest - 1;
			}
			for (int i = offset; i < count; i++) {
				View child = flexiSection.getChildAt(i);
				LogUtil.d(LOG_TAG, "removing child at " + i);
				AsyncRemoveViews removeViews = new AsyncRemoveViews(child);
				removeViews.execute(new String[0]);
			}
			// The handler then builds the views for the product now selected.
			Message msg = Message.obtain();
			msg.what = STEP_ONE_COMPLETE;
			handler.sendMessage(msg);

		}

	}

	/**
	 * Adds one child to flexiSection for each validator of type 1, 2, 5, 8, 9, 10, 11, 12, 13 or
	 * 14, in list order. This keeps the child index and the validator index aligned for the
	 * validation, verify and purchase readers. A null list adds nothing beyond the log line.
	 */
	private void setViewForProduct(List<Validators> validators) {

		if (NullChecker.isNotNull(validators)) {
			// Probe for contains: only its type is set, so finding a verify validator this way
			// depends on how Validators defines equality.
			Validators validate = new Validators();
			validate.type = VERIFY_INPUT_TYPE;
			boolean conatinsVerify = false;
			if (validators.contains(validate)) {
				LogUtil.d(LOG_TAG, "validator contains verify");
				conatinsVerify = true;
			}
			for (Validators v : validators) {
				// Type 1 is free text input. It gets a numeric keyboard unless the regex mentions
				// a-z; for example, [a-z0-9]+ gets a text keyboard. The whole validator list is
				// tagged on the field.
				if (v.type == 1) {
					EditText tv = new EditText(this);
					LayoutParams tvLayoutParams = new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					tvLayoutParams.setMargins(0, 10, 0, 0);
					tv.setLayoutParams(tvLayoutParams);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.dynamic_text_size_medium));
					tv.setHint("Enter " + v.text);

					tv.setTextAppearance(this, R.style.parent_filled);

					tv.setInputType(InputType.TYPE_CLASS_NUMBER);
					if (v.regex.contains("a-z")) {
						tv.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(tv);
					tv.setTag(R.string.tag_hint_validator, validators);
					tv.setOnFocusChangeListener(hintListener);

				} else if (v.type == 2) {
					// Type 2 is a dropdown whose options are the regex split on ~, with a Select
					// prompt at index 0. With the text Plan, Gold~Silver gives Select Plan, Gold,
					// Silver.
					Spinner s = new Spinner(this);
					LayoutParams spinnerLayoutParams = new LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					spinnerLayoutParams.setMargins(0, 10, 0, 0);
					s.setLayoutParams(spinnerLayoutParams);

					String[] contents = v.regex.split("~");
					ArrayList<String> paras = new ArrayList<String>(Arrays.asList(contents));
					paras.add(0, "Select " + v.text);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							R.layout.simple_spinner_item, paras);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					s.setAdapter(adapter);
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(s);
				} else if (v.type == 5) {
					// Type 5 is a read-only field, with no key listener, that shows the regex as
					// fixed text.
					EditText et = new EditText(this);
					LayoutParams etLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					etLayoutParams.setMargins(0, 10, 0, 0);
					et.setLayoutParams(etLayoutParams);
					et.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.dynamic_text_size_medium));
					et.setKeyListener(null);
					et.setTextAppearance(this, R.style.parent_filled);
					et.setText(v.regex);
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(et);
				} else if (v.type == 8) {
					// Type 8 is a link label. The validator goes into the product spinner's tag,
					// and a click opens that tag's regex as a URL, so every link opens the last
					// type 8 validator stored.
					LogUtil.d(LOG_TAG, "link for product is " + v.regex);
					TextView tv = new TextView(this);
					tv.setText(v.text);
					tv.setTextColor(Color.parseColor("#0000FF"));
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					productNameSpinnerFlexi.setTag(v);
					tv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							Validators v = (Validators) productNameSpinnerFlexi.getTag();
							startDownload(v.regex);
						}
					});
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(tv);

				} else if (v.type == VERIFY_INPUT_TYPE) {
					// Type 9 is the verify button. It is tagged on basketName so
					// lvgiVerifyAmountValidation can reach it, and a click validates the form and
					// then sends the verify request.
					Button b = new Button(this);
					LayoutParams bLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					bLayoutParams.setMargins(0, 10, 0, 0);
					b.setLayoutParams(bLayoutParams);
					b.setTextAppearance(this, R.style.button_style_match_width);
					b.setText(v.text);

					basketName.setTag(R.string.tag_verify_button, b);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clicked) {
							if (vaidateNonSunFlexiPurchase()) {
								PurchaseActivity.this.onVerify();
							}

						}
					});
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(b);

				} else if (v.type == 10) {

					// Type 10 is the purchase button. After validation it asks for confirmation,
					// and OK calls onPurchase.
					Button b = new Button(this);
					LayoutParams bLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					bLayoutParams.setMargins(0, 10, 0, 0);
					b.setLayoutParams(bLayoutParams);
					b.setTextAppearance(this, R.style.button_style_match_width);
					b.setText(v.text);
					b.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							if (vaidateNonSunFlexiPurchase()) {

								LogUtil.d(LOG_TAG,
										"Flexi purchase validated. Asking for confirmation");
								final AlertDialog alertDialog = new AlertDialog.Builder(
										PurchaseActivity.this).create();
								alertDialog
										.setMessage(getString(R.string.label_proceed_with_transaction));

								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
										getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface,
													int i) {
												LogUtil.d(LOG_TAG,
														"Flexi purchase confirmed. Sending purchase request");
												alertDialog.dismiss();
												onPurchase();
											}
										});

								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
										getString(R.string.label_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface,
													int i) {
												LogUtil.d(LOG_TAG, "Flexi purchase canceled");
												alertDialog.dismiss();
											}
										});

								alertDialog.show();
							}

						}
					});
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(b);

					// With a verify step, the purchase button starts invisible but keeps its
					// space. It is tagged on flexiSection so VerifyListener can show it after a
					// verify reply.
					if (conatinsVerify) {
						b.setVisibility(View.INVISIBLE);
						flexiSection.setTag(b);
					}

				} else if (v.type == 11) {
					// Type 11 is a section header: a bold italic title over a 1 pixel black line,
					// grouped in a plain LinearLayout.
					LinearLayout linear = new LinearLayout(this);
					linear.setOrientation(LinearLayout.VERTICAL);
					LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					linearLayoutParams.setMargins(0, 50, 0, 10);
					linear.setLayoutParams(linearLayoutParams);

					TextView tv = new TextView(this);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.text_size_medium));
					tv.setText(v.text);
					tv.setTypeface(null, Typeface.BOLD_ITALIC);
					tv.setTextColor(getResources().getColor(R.color.black));
					View view = new View(this);
					LayoutParams viewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					view.setLayoutParams(viewLayoutParams);
					view.setBackgroundColor(getResources().getColor(R.color.black));
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					linear.addView(tv);
					linear.addView(view);
					flexiSection.addView(linear);
				} else if (v.type == 12) {
					// Type 12 is a read-only date field. Tapping it opens showFilterDialog with
					// the validator from basketName's tag list, which holds the field at index 0
					// and the validator at index 1; a later type 12 replaces that list.
					EditText et = new EditText(this);
					et.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.dynamic_text_size_medium));
					et.setKeyListener(null);
					et.setTextAppearance(this, R.style.parent_filled);
					et.setHint(v.text);
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");

					List<Object> obj = new ArrayList<Object>();
					obj.add(et);
					obj.add(v);

					basketName.setTag(R.string.tag_birthdate, obj);
					et.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							List<Object> tags = (ArrayList<Object>) basketName
									.getTag(R.string.tag_birthdate);
							showFilterDialog((Validators) tags.get(1));
						}
					});
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(et);

				} else if (v.type == 13) {
					// Type 13 is a checkbox, which must be checked to pass validation.
					CheckBox cb = new CheckBox(this);
					cb.setText(v.text);
					cb.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.dynamic_text_size_small));
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(cb);
				} else if (v.type == 14) {
					// Type 14 is a radio choice. Id 1101 lets validation and onPurchase find the
					// group, and the options come from the regex split on ~.
					LinearLayout ly = new LinearLayout(this);
					ly.setId(1101);
					ly.setOrientation(LinearLayout.VERTICAL);
					LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					linearLayoutParams.setMargins(0, 10, 0, 0);
					ly.setLayoutParams(linearLayoutParams);

					TextView tv = new TextView(this);
					tv.setText("Select " + v.text);

					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.dynamic_text_size_medium));
					tv.setTextColor(getResources().getColor(R.color.black));
					ly.addView(tv);

					RadioGroup rg = new RadioGroup(this);
					LayoutParams radioLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					radioLayoutParams.setMargins(0, 10, 0, 0);
					rg.setLayoutParams(radioLayoutParams);
					rg.setOrientation(RadioGroup.HORIZONTAL);

					String[] contents = v.regex.split("~");
					ArrayList<String> paras = new ArrayList<String>(Arrays.asList(contents));
					for (int i = 0; i < paras.size(); i++) {
						RadioButton rb = new RadioButton(this);
						rb.setId(i + RADIOBUTTON_ID);
						rb.setText(paras.get(i));
						rg.addView(rb);

					}
					ly.addView(rg);
					LogUtil.d(LOG_TAG, "adding inputype " + v.type + " to view");
					flexiSection.addView(ly);
				}
			}
			// Vendor 318 gets a notice line after the validator views. Then every text field,
			// dropdown and checkbox from viewOffest on is wired so that any change calls
			// lvgiVerifyAmountValidation, which forces a new verify before purchase.
			if (vendorId == 318) {
				TextView tv = new TextView(this);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.text_size_xxsmall));
				tv.setText(getResources().getString(R.string.label_undertake_services));
				tv.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
				flexiSection.addView(tv);
				for (int i = viewOffest; i < flexiSection.getChildCount(); i++) {
					View view = flexiSection.getChildAt(i);
					if (view instanceof EditText) {
						((EditText) view).addTextChangedListener(new TextWatcher() {
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {
								lvgiVerifyAmountValidation();
							}

							@Override
							public void afterTextChanged(Editable s) {
							}

							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
							}
						});
					} else if (view instanceof Spinner) {
						((Spinner) view).setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View selectedView,
									int position, long id) {
								lvgiVerifyAmountValidation();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					} else if (view instanceof CheckBox) {
						((CheckBox) view).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								lvgiVerifyAmountValidation();

							}

						});
					}

				}
			}
		}
		else {
			LogUtil.d(LOG_TAG, "no views were assigned from api");
		}
	}

	/**
	 * Makes the verify button clickable again and removes the purchase button from the layout with
	 * GONE, so a changed form must be verified again; the next verify reply shows the purchase
	 * button again. It reads both tags, which exist once the form has a type 9 and a type 10
	 * validator with a verify step.
	 */
	private void lvgiVerifyAmountValidation() {
		Button verify = (Button) basketName.getTag(R.string.tag_verify_button);
		verify.setClickable(true);
		Button purchase = (Button) flexiSection.getTag();
		purchase.setVisibility(View.GONE);

	}

	/**
	 * Hides the hint while the field has focus by making it transparent, and shows it in black
	 * otherwise.
	 */
	OnFocusChangeListener hintListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				((EditText) v).setHintTextColor(getResources().getColor(R.color.transparent));
			} else {
				((EditText) v).setHintTextColor(getResources().getColor(R.color.black));
			}
		}
	};

	/**
	 * The validator's regex holds two yyyy-MM-dd bounds joined by ~, for example
	 * 1950-01-01~2000-12-31, and these limit the picker. OK writes the chosen date as dd/MM/yyyy
	 * into the field stored first in basketName's date tag and clears any error on it. Cancel only
	 * closes the dialog.
	 */
	protected void showFilterDialog(Validators validators) {

		final String[] regex = validators.regex.split("~");

		LayoutInflater inflater = getLayoutInflater();
		final View customView = inflater.inflate(R.layout.filter_custom_dialog, null, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DatePicker datePicker = (DatePicker) customView.findViewById(R.id.filter_date);
		LogUtil.d(LOG_TAG, "minimum date set is" + regex[0]);
		LogUtil.d(LOG_TAG, "maximum date set is" + regex[1]);
		// Both bounds must be present after the split. A bound that fails to parse becomes 0, the
		// start of the epoch.
		datePicker.setMinDate(getTimestamp(regex[0]));
		datePicker.setMaxDate(getTimestamp(regex[1]));

		builder.setTitle(validators.text);
		builder.setView(customView);

		builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String filterDate = filterDateToString(customView, R.id.filter_date);
				EditText et = ((ArrayList<EditText>) basketName
						.getTag(R.string.tag_birthdate)).get(0);
				et.setText(filterDate);
				et.setError(null);
			}
		});

		builder.show();
	}

	/**
	 * DatePicker months start at 0, as GregorianCalendar expects, so they pass straight through.
	 * Picking 5 March 1990 gives year 1990, month 2, day 5 and the text 05/03/1990.
	 */
	private String filterDateToString(View dialog, int widgetId) {
		DatePicker datePicker = (DatePicker) dialog.findViewById(widgetId);
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		int year = datePicker.getYear();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = sdf.format(new GregorianCalendar(year, month, day).getTime());
		LogUtil.d(LOG_TAG, "Parsed date from picker with id " + widgetId + " to " + formattedDate);
		return formattedDate;
	}

	private long getTimestamp(String date) {
		// Parses yyyy-MM-dd in the device's default time zone into epoch milliseconds; input that
		// fails to parse yields 0.
		DateFormat formatter;
		Date dateStamp;
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		long stamp = 0L;
		try {
			dateStamp = formatter.parse(date);
			stamp = dateStamp.getTime();
		} catch (ParseException e) {
		}

		return stamp;
	}

	/*
	 * ---------------------------DYNAMIC VIEW RENDERING CODE ENDS-----------------------------------
	 */

	/*
	 * --------------------------------PURCHASE CODE------------------------------------------
	 */

	private void onPurchase() {

		// Builds and sends the purchase request for the selected product. The common fields come
		// from the product, the customer info, the session and the device. The parameters field
		// comes from the stored verify reply for vendor 318 and from the form views for other
		// vendors, and is sent without a trailing pipe.
		int count = flexiSection.getChildCount();
		List<ProductTwo> products = vendorDataService.getProductsInBasket(basketName
				.getSelectedItem().toString());
		ProductTwo rechargeProduct = new ProductTwo();
		int productIdforValidation = 0;
		for (ProductTwo p : products) {
			if (p.name.equals(productNameSpinnerFlexi.getSelectedItem().toString())) {
				rechargeProduct = p;
			}
		}

		if (rechargeProduct.productCategoryId != 2) {
			productIdforValidation = rechargeProduct.id;
		}

		List<Validators> validators = vendorDataService
				.getValidationsForProduct(productIdforValidation);

		JSONObject request = new JSONObject();
		JSONObject para = new JSONObject();

		try {
			String parameters = "";
			para.put("vendorId", rechargeProduct.vendorId);
			para.put("cbid", rechargeProduct.CBID);
			para.put("basketId", rechargeProduct.basketId);
			para.put("mobileNo", customerInfoService.getInfo().mobile);
			para.put("sessionKey", profileService.getSessionKey());
			para.put("deviceId",deviceInfoProvider.deviceId());
			para.put("productId",rechargeProduct.id);
			para.put("categoryType", rechargeProduct.productCategoryId);
			if (vendorId == 318) {
				String message = (String) basketName.getTag(R.string.tag_message_response);
				// A purchase for 318 needs a verify reply that contains QuotationNumber. Without
				// one, a toast asks the user to verify and no request is sent.
				if (NullChecker.isNull(message) || !message.contains("QuotationNumber")) {
					Toast.makeText(PurchaseActivity.this, "Please verify details",
							Toast.LENGTH_LONG).show();
					return;
				} else {

					if (message.contains("\n")) {
						message = message.replace("\n", "");
					}
					// Keeps only the comma-separated pieces that name PremiumAmt or
					// QuotationNumber, trimmed and ending in a pipe, then adds the fixed and
					// stored fields. Example: QuotationNumber:Q1, PremiumAmt:500, Status:OK with
					// stored phone P and email E gives
					// QuotationNumber:Q1|PremiumAmt:500|TransactionID:0|PolicySubscriber:P|Email:E
					// once the last pipe is removed.
					String[] paras = message.split(",");

					for (int i = 0; i < paras.length; i++) {
						if (paras[i].contains("PremiumAmt") || paras[i].contains("QuotationNumber")) {
							parameters = parameters.concat(paras[i].trim() + "|");
						}
					}
					parameters = parameters.concat("TransactionID:0|");
					parameters = parameters.concat("PolicySubscriber:"
							+ basketName.getTag(R.string.tag_phone_number) + "|");
					parameters = parameters.concat("Email:" + basketName.getTag(R.string.tag_email) + "|");
				}
			} else {
				// Reads the form back as label:value pairs joined by pipes, using validator i -
				// viewOffest as the label. Text fields give their trimmed text, dropdowns their
				// selected entry, and radio layouts the checked button's text; checkboxes, buttons
				// and labels add nothing. Example: Account holding 1234 and Plan on Gold give
				// Account:1234|Plan:Gold.
				for (int i = viewOffest; i < count; i++) {
					int t = i - viewOffest;
					View view = flexiSection.getChildAt(i);
					if (view instanceof EditText) {
						parameters = parameters + validators.get(t).text + ":"
								+ ((EditText) view).getText().toString().trim();
						parameters = parameters + "|";
					} else if (view instanceof Spinner) {
						parameters = parameters + validators.get(t).text + ":"
								+ ((Spinner) view).getSelectedItem().toString();
						parameters = parameters + "|";
					} else if (view instanceof LinearLayout) {
						if (((LinearLayout) view).getId() == 1101) {

							for (int k = 0; k < ((LinearLayout) view).getChildCount(); k++) {
								if (((LinearLayout) view).getChildAt(k) instanceof RadioGroup) {
									RadioGroup child = (RadioGroup) ((LinearLayout) view)
											.getChildAt(k);
									// The checked id is mapped back to a child index, and the
									// button is read from there. The purchase button runs
									// validation first, so a button is checked by this point.
									int radioButtonID = child.getCheckedRadioButtonId();
									View radioButton = child.findViewById(radioButtonID);
									int idx = child.indexOfChild(radioButton);
									String selectedText = ((RadioButton) child.getChildAt(idx))
											.getText().toString();

									parameters = parameters + validators.get(t).text + ":"
											+ selectedText;
									parameters = parameters + "|";
								}
							}
						}
					}

				}
			}

			parameters = removeLastPipe(parameters);
			para.put("parameters", parameters);

			request.put("request", para);
		} catch (JSONException ex) {
		}

		LogUtil.d(LOG_TAG, " verify parametrs are: " + request.toString());
		// The dialog cannot be cancelled, so the screen waits until the listener dismisses it.
		progressDialog = ProgressDialog.show(PurchaseActivity.this,
				DradaTroApp.string(R.string.label_purchase_progress_title),
				DradaTroApp.string(R.string.label_purchase_progress_evd), true, false);

		RequestInfo requestInfo = RequestFactory.purchaseProduct(request.toString());
		DataRequestJsonJsonTwo<DataResponse> requestVolley = new DataRequestJsonJsonTwo<>(requestInfo, new PurchaseProduct(this, progressDialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtil.showFailureDialog(progressDialog, PurchaseActivity.this, profileService, true, getString(R.string.error_failed_to_verify));
			}
		}));
		DradaTroApp.volleyQueue.add(requestVolley);
	}

	/**
	 * Handles the purchase reply. On success, vendor 318 gets a download dialog, vendor 325 gets a
	 * message whose OK closes the screen, and other vendors get a toast before the screen closes.
	 * Any other status only dismisses the progress dialog.
	 */
	private class PurchaseProduct extends BaseRequestListenerTwo {

		public PurchaseProduct(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(in.co.dradatro.app.network.DataResponse response) {
			if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The literal is the receiver, so a null status compares as not equal.
			if (NullChecker.isNotNull(response) && "Success".equalsIgnoreCase(response.status)) {
				final AlertDialog alertDialog = new AlertDialog.Builder(PurchaseActivity.this)
						.create();
				alertDialog.setTitle(response.status);

				String message;
				switch (vendorId) {
				case 318:
					alertDialog
							.setMessage("Policy generated succesfully. Please click OK to download the policy.");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
							getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// For 318, the success message is opened as a URL through
									// startDownload.
									startDownload(response.message);
									alertDialog.dismiss();
								}
							});
					alertDialog.show();
					break;
				case 325:
					alertDialog.setMessage(response.message);
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
							getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									finish();
								}
							});
					alertDialog.show();
					break;
				default:
					message = String.format(
							getString(R.string.purchase_success_toast_message), response.message);
					Toast.makeText(PurchaseActivity.this, message, Toast.LENGTH_LONG).show();

					// force a refresh on the next load
					purchaseService.lastRefreshedDate = 0;
					finish();
				}

			}
		}

		@Override
		public void onAuthFailure(ParsedErrorTwo error) {
			// The message comes from the class-level ParsedErrorTwo.dataResponse, not from the
			// error argument.
			CommonUtil.showFailureDialog(progressDialog, PurchaseActivity.this, profileService,
					false, ParsedErrorTwo.dataResponse.message);
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}
	}

	/*
	 * --------------------------------PURCHASE CODE ENDS------------------------------------------
	 */

	/*
	 * ---------------------------------VERIFY CODE------------------------------------------------
	 */

	private void onVerify() {
		// Sends the verify request with vendor, session, device, product and category, plus
		// label:value pairs from text fields and dropdowns only. For vendor 318 it also stores the
		// values labelled Mobile of Insured and Email, matched ignoring case, on basketName, for
		// onPurchase to send later. VerifyListener handles the reply.
		int count = flexiSection.getChildCount();
		List<ProductTwo> products = vendorDataService.getProductsInBasket(basketName
				.getSelectedItem().toString());
		ProductTwo rechargeProduct = new ProductTwo();
		int productIdforValidation = 0;
		for (ProductTwo p : products) {
			if (p.name.equals(productNameSpinnerFlexi.getSelectedItem().toString())) {
				rechargeProduct = p;
			}
		}

		if (rechargeProduct.productCategoryId != 2) {
			productIdforValidation = rechargeProduct.id;
		}

		List<Validators> validators = vendorDataService
				.getValidationsForProduct(productIdforValidation);

		JSONObject request = new JSONObject();
		JSONObject para = new JSONObject();

		try {
			String parameters = "";
			para.put("vendorId", rechargeProduct.vendorId);
			para.put("sessionKey",profileService.getSessionKey());
			para.put("deviceId",deviceInfoProvider.deviceId());
			para.put("productId",rechargeProduct.id);
			para.put("categoryType", rechargeProduct.productCategoryId);

			for (int i = viewOffest; i < count; i++) {
				int t = i - viewOffest;
				View view = flexiSection.getChildAt(i);
				if (view instanceof EditText) {
					parameters = parameters + validators.get(t).text + ":"
							+ ((EditText) view).getText().toString().trim();
					parameters = parameters + "|";

					if (vendorId == 318) {
						if (validators.get(t).text.equalsIgnoreCase("Mobile of Insured")) {
							basketName.setTag(R.string.tag_phone_number, ((EditText) view)
									.getText().toString().trim());
						} else if (validators.get(t).text.equalsIgnoreCase("Email")) {
							basketName.setTag(R.string.tag_email, ((EditText) view).getText()
									.toString().trim());
						}
					}

				} else if (view instanceof Spinner) {
					parameters = parameters + validators.get(t).text + ":"
							+ ((Spinner) view).getSelectedItem().toString();
					parameters = parameters + "|";
				}

			}
			parameters = removeLastPipe(parameters);
			para.put("parameters", parameters);

			request.put("request", para);
		} catch (JSONException ex) {
		}

		// Like the purchase dialog, this one cannot be cancelled by the user.
		progressDialog = ProgressDialog.show(PurchaseActivity.this,
				getString(R.string.label_getting_info),
				getString(R.string.label_please_wait), true, false);

		RequestInfo requestInfo = RequestFactory.verify(request.toString());
		DataRequestJsonJsonTwo<DataResponse> requestVolley = new DataRequestJsonJsonTwo<>(requestInfo, new VerifyListener(this, progressDialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonUtil.showFailureDialog(progressDialog, PurchaseActivity.this, profileService, true, getString(R.string.error_failed_to_verify));
			}
		}));
		DradaTroApp.volleyQueue.add(requestVolley);
	}

	/**
	 * Drops one trailing pipe, if there is one: a:1|b:2| becomes a:1|b:2. Null, empty or pipe-free
	 * input comes back unchanged.
	 */
	public String removeLastPipe(String str) {
		if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == '|') {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * Removes one view from flexiSection in onPostExecute, which runs on the main thread after the
	 * empty background step. Each removal therefore waits until removeViews has finished its loop.
	 */
	private class AsyncRemoveViews extends AsyncTask<String, String, String> {
		private String resp;

		View view;

		public AsyncRemoveViews(View view) {
			this.view = view;
		}

		@Override
		protected String doInBackground(String... params) {

			resp = "";
			return resp;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			if (NullChecker.isNotNull(flexiSection) && NullChecker.isNotNull(view)) {
				flexiSection.removeView(view);
			}
		}
	}

	/**
	 * Handles the products reply that starts the form. On success it shows the first product's
	 * notification in a dialog, or just dismisses the progress dialog. It saves each product under
	 * the vendor and the active basket and under its own basket, saves each validator under its
	 * product id, then builds the spinners. Any other status, or a server failure, goes through
	 * showFailureDialogActivityKill.
	 */
	private class CallCustomerProductsListener extends BaseRequestListener {


		public CallCustomerProductsListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener){
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(in.co.dradatro.app.network.DataResponse response) {
			if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {

				List<ProductTwo> products = response.products;
				// An empty product list means there is no notification to show.
				ProductTwo core = products.isEmpty() ? null : products.get(0);
				if (NullChecker.isNotNull(core) && NullChecker.isNotEmpty(core.notification)) {
					CommonUtil.showInternalDialog(progressDialog, PurchaseActivity.this,
							profileService, false, false, core.notification,
							R.string.label_notification);
				} else {
					if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				for (ProductTwo productTwo : products) {
					LogUtil.d(LOG_TAG, "adding product for vendors" + productTwo.name);
					vendorDataService.addProduct(productTwo, profileService.getActiveBasket(),
							vendor);
					LogUtil.d(LOG_TAG, "adding product for basket" + productTwo.basketName);
					Basket b = new Basket();
					b.name = productTwo.basketName;
					b.id = productTwo.basketId;
					vendorDataService.addProductToBasket(b, productTwo);
				}

				List<Validators> validators = response.validators;
				// An index error while saving validators is logged and stops the loop; the form is
				// still built from the validators saved so far.
				try {
					for (int i = 0; i < validators.size(); i++) {
						LogUtil.d(LOG_TAG,
								"adding validator " + validators.get(i).text + " to product "
										+ validators.get(i).productId);
						vendorDataService.addValidationToProduct(validators.get(i).productId,
								validators.get(i));
					}
				} catch (IndexOutOfBoundsException e) {
					LogUtil.e(LOG_TAG, "Found");
				}

				handleDynamicView();

			} else {
				CommonUtil.showFailureDialogActivityKill(progressDialog, PurchaseActivity.this,
						profileService, false, true, NullChecker.isNotNull(response) ? response.message : null);
			}
		}

		@Override
		public void onServerFailure(ParsedError error) {
			CommonUtil.showFailureDialogActivityKill(progressDialog, PurchaseActivity.this,
					profileService, false, true, getString(R.string.fatal_server_error));
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}
	}


	/**
	 * Handles the verify reply. The purchase button tagged on flexiSection is made visible for any
	 * reply and for an auth failure. On success for 318, the verify button stops taking clicks and
	 * the reply message is stored for onPurchase; in both success cases the message is shown as a
	 * success dialog.
	 */
	private class VerifyListener extends BaseRequestListenerTwo{

		public VerifyListener(Activity parent, ProgressDialog progressDialog, DialogInterface.OnClickListener clickListener){
			super(parent, progressDialog, clickListener);
		}

		@Override
		public void onResponse(in.co.dradatro.app.network.DataResponse response) {


			Button b = (Button) flexiSection.getTag();
			b.setVisibility(View.VISIBLE);

			if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {

				if (vendorId == 318) {
					Button verify = (Button) basketName
							.getTag(R.string.tag_verify_button);
					verify.setClickable(false);
					// onPurchase reads this stored message and refuses to send when it lacks
					// QuotationNumber.
					basketName.setTag(R.string.tag_message_response, response.message);
					LogUtil.d(LOG_TAG, "verify response message for LVGI" + response.message);

					CommonUtil.showInternalDialog(progressDialog, PurchaseActivity.this,
							profileService, false, false, response.message,
							R.string.label_success);

				} else {
					CommonUtil.showInternalDialog(progressDialog, PurchaseActivity.this,
							profileService, false, false, response.message,
							R.string.label_success);
				}
			}
		}

		@Override
		public void onAuthFailure(ParsedErrorTwo error) {

			Button b = (Button) flexiSection.getTag();
			b.setVisibility(View.VISIBLE);
			CommonUtil.showFailureDialog(progressDialog, PurchaseActivity.this, profileService, false, ParsedErrorTwo.dataResponse.message);
		}

		@Override
		public Type responseType() {
			return new TypeToken<DataResponse>() {
			}.getType();
		}
	}

	/*
	 * ---------------------------------VERIFY CODE ENDS------------------------------------------------
	 */

	public void startDownload(String url) {
		// Opens the URL with an ACTION_VIEW intent, so the system chooses the app that shows it.
		LogUtil.d(LOG_TAG, "Link for download " + url);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Date dialog that opens on today's date. The validator passed in is kept in a field, and
	 * setting a date does nothing here.
	 */
	public class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		private Validators validators;

		DatePickerFragment(Validators validators) {
			this.validators = validators;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

		}
	}

	private void showInsurancePlans() {

		// Loads the plans page in a full-height dialog with JavaScript on. The dialog appears only
		// after the page finishes or fails, and the Loading dialog covers the wait. Links tapped
		// in the page load in the same view. This progress dialog is a local, separate from the
		// field of the same name.
		final ProgressDialog progressDialog;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();

		View dialogView = getLayoutInflater().inflate(R.layout.simple_webview, null);
		final WebView webview = (WebView) dialogView.findViewById(R.id.html_view);

		final Button close = (Button) dialogView.findViewById(R.id.webview_close);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(dialogView);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				progressDialog.dismiss();
				dialog.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				LogUtil.d(LOG_TAG, "Error: " + description);
				progressDialog.dismiss();
				Toast.makeText(PurchaseActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT)
						.show();
				dialog.show();
			}
		});

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// Loading starts last, after the client and the close handler are in place, so the page
		// callbacks find the dialog ready.
		webview.loadUrl(OkHttpStack.rewrite("http://app.example/V1.6/LVGI_AD_PD.html"));

	}

	/**
	 * Vendor 318 asks before leaving; all other vendors close at once.
	 */
	@Override
	public void onBackPressed() {
		if (vendorId == 318) {
			showBackDialog();
		} else
			finish();
	}

	/**
	 * Yes finishes the activity; No only closes the dialog.
	 */
	public void showBackDialog() {

		final AlertDialog alertDialog = new AlertDialog.Builder(PurchaseActivity.this).create();
		alertDialog.setMessage("Do you want to cancel the transaction?");

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.label_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {

						alertDialog.dismiss();
						finish();
					}
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.label_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						LogUtil.d(LOG_TAG, "Policy purchase canceled");
						alertDialog.dismiss();
					}
				});
		alertDialog.show();
	}

}
