/*
 * Shows the banking screen for one vendor: on creation it posts a customer-products request, and
 * the response decides which banking layout appears. CallCustomerProductsListener stores the
 * returned products per basket and maps the first product's name to a Constants.BankingViewType,
 * but only when that product belongs to the active basket. It then calls switchView, which shows
 * either the enabled or the disabled section and attaches the button listeners. Each button starts
 * another activity with the chosen view type as "type" and the vendor id as "vendorId". From the
 * disabled section, enableBanking posts a separate request whose result EnableBankingListener
 * reports in a dialog.
 */
package in.co.dradatro.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.DataResponseJson;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.Constants;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.GPSTracker;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class BankingActivity extends RoboHoloActivity {

  private static final String logTag = BankingActivity.class.getSimpleName();

  @Inject
  private GPSTracker gpsTracker;
  @Inject
  private ProfileService profileService;
  @Inject
  private VendorDataService vendorDataService;
  @Inject
  private DeviceInfoProvider deviceInfoProvider;
  @InjectView(R.id.toolbar)
  private Toolbar toolbar;

  private VendorTwo vendor;
  /**
   * Filled from the launching intent's "vendorId" extra; it keys the products request and is
   * forwarded unchanged to every screen this activity starts.
   */
  @InjectExtra("vendorId")
  private int vendorId;

  /**
   * Null until a Success products response is handled. It is always assigned before switchView
   * runs, and only switchView attaches the button listeners, so every intent built from a button
   * carries a set value.
   */
  private Constants.BankingViewType currentView;
  /**
   * Shared by both requests: each request reassigns it and hands that same instance to its
   * listener, which dismisses it or passes it on to the CommonUtil dialogs.
   */
  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The toolbar that setupActionBar installs is a view in this layout, so the layout is set
    // first. The products request starts last, and the sections get their listeners only once its
    // response arrives.
    setContentView(R.layout.banking);
    setupActionBar();
    callCustomerProductsApi();
  }

  private void setupActionBar() {
    // Looks up the stored vendor record for the id received from the intent extra.
    vendor = vendorDataService.getVendorById(vendorId);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setIcon(R.drawable.dradatro_reg);
    actionBar.setTitle("");
  }

  /**
   * For each bank type it first shows the shared enabled section with its four buttons and then
   * applies that type's own changes, so a type-specific setup can override a label, visibility or
   * listener set by setUpBankingView. NO_BANKING shows only the disabled section.
   */
  private void switchView(Constants.BankingViewType currentView) {
    switch (currentView) {
      case NO_BANKING:
        setUpNoBankingView();
        break;
      case ICICI:
        setUpBankingView();
        setUpIciciView();
        break;
      case RBL:
        setUpBankingView();
        setUpRblView();
        break;
      case SPICE:
        setUpBankingView();
        setUpSpiceView();
        break;
      case EKO:
        setUpBankingView();
        setUpEkoView();
        break;
    }
  }

  /**
   * Shows only the enabled section and attaches the listeners shared by all bank types. Each
   * listener just starts an activity with the current view type and the vendor id.
   */
  private void setUpBankingView() {
    findViewById(R.id.banking_disabled_section).setVisibility(View.GONE);
    findViewById(R.id.banking_enabled_section).setVisibility(View.VISIBLE);

    findViewById(R.id.add_depositor).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addDepositor();
      }
    });

    findViewById(R.id.add_beneficiary).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addBeneficiary();
      }
    });

    findViewById(R.id.perform_transaction).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performTransaction();
      }
    });

    findViewById(R.id.perform_refund).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performRefund();
      }
    });
  }

  /**
   * The enable button wired here is the only caller of enableBanking.
   */
  private void setUpNoBankingView() {
    findViewById(R.id.banking_disabled_section).setVisibility(View.VISIBLE);
    findViewById(R.id.banking_enabled_section).setVisibility(View.GONE);

    findViewById(R.id.enable_banking).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        enableBanking();
      }
    });
  }

  /**
   * Only this type sends the history button to BankingHistoryActivity; RBL, SPICE and EKO all send
   * it to showTransactionHistoryRbl.
   */
  private void setUpIciciView() {

    ((ImageView) findViewById(R.id.bank_image)).setImageResource(R.drawable.icici_logo);

    findViewById(R.id.transaction_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTransactionHistory();
      }
    });
  }

  /**
   * Relabels the depositor button as add-remitter and reveals the non-verified remitter and delete
   * beneficiary buttons. setUpBankingView never touches these two buttons, so for ICICI they keep
   * whatever state the layout gives them.
   */
  private void setUpRblView() {

    ((ImageView) findViewById(R.id.bank_image)).setImageResource(R.drawable.rbl_logo);

    ((Button)findViewById(R.id.add_depositor)).setText(R.string.label_add_remitter);


    findViewById(R.id.non_verified_remitter).setVisibility(View.VISIBLE);
    findViewById(R.id.non_verified_remitter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nonVerifiedRemitter();
      }
    });

    findViewById(R.id.delete_beneficiary).setVisibility(View.VISIBLE);
    findViewById(R.id.delete_beneficiary).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteBeneficiary();
      }
    });

    findViewById(R.id.transaction_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTransactionHistoryRbl();
      }
    });

  }

  /**
   * Besides the shared setup, it forces the beneficiary, transaction and history buttons visible
   * and hides every refund view. The refund listener attached by setUpBankingView stays on the now
   * hidden button.
   */
  private void setUpSpiceView() {

    ((ImageView) findViewById(R.id.bank_image)).setImageResource(R.drawable.spice_mudra);

    ((Button)findViewById(R.id.add_depositor)).setText(R.string.label_add_remitter);

    findViewById(R.id.non_verified_remitter).setVisibility(View.GONE);

    findViewById(R.id.add_beneficiary).setVisibility(View.VISIBLE);

    findViewById(R.id.delete_beneficiary).setVisibility(View.VISIBLE);
    findViewById(R.id.delete_beneficiary).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteBeneficiary();
      }
    });

    findViewById(R.id.perform_transaction).setVisibility(View.VISIBLE);

    findViewById(R.id.transaction_history).setVisibility(View.VISIBLE);
    findViewById(R.id.transaction_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTransactionHistoryRbl();
      }
    });

    // Hide the refund views
    findViewById(R.id.perform_refund).setVisibility(View.GONE);
    findViewById(R.id.refund_view).setVisibility(View.GONE);
    findViewById(R.id.refund_text).setVisibility(View.GONE);

  }

  /**
   * Follows setUpSpiceView except that the non-verified remitter button is shown with its listener
   * and the delete beneficiary button is hidden.
   */
  private void setUpEkoView() {

    ImageView bankImage =  (ImageView) findViewById(R.id.bank_image);

    ((Button)findViewById(R.id.add_depositor)).setText(R.string.label_add_remitter);

    findViewById(R.id.non_verified_remitter).setVisibility(View.VISIBLE);
    findViewById(R.id.non_verified_remitter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nonVerifiedRemitter();
      }
    });

    findViewById(R.id.add_beneficiary).setVisibility(View.VISIBLE);

    findViewById(R.id.delete_beneficiary).setVisibility(View.GONE);

    findViewById(R.id.perform_transaction).setVisibility(View.VISIBLE);

    findViewById(R.id.transaction_history).setVisibility(View.VISIBLE);
    findViewById(R.id.transaction_history).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showTransactionHistoryRbl();
      }
    });

    // Hide the refund views
    findViewById(R.id.perform_refund).setVisibility(View.GONE);
    findViewById(R.id.refund_view).setVisibility(View.GONE);
    findViewById(R.id.refund_text).setVisibility(View.GONE);

  }


  /**
   * Runs only with an active session. Otherwise it logs the expiry and hands off to
   * CommonUtil.showFailureDialogAndLogout with the session-expired message.
   */
  private void enableBanking() {

    if (profileService.isSessionActive()) {
      // Indeterminate and not cancelable, so the user cannot dismiss it while the request runs;
      // the same instance is handed to EnableBankingListener.
      progressDialog = ProgressDialog.show(BankingActivity.this,
          DradaTroApp.string(R.string.label_enablingbanking), DradaTroApp.string(R.string.label_please_wait), true,
          false);

      final JSONObject enableBankingRequest = new JSONObject();
      // A JSONException is swallowed, so the key whose put failed, and any keys after it, are
      // simply missing from the body. The coordinates are whatever gpsTracker holds at this
      // moment.
      try {
        enableBankingRequest.put("lat", gpsTracker.latitude);
        enableBankingRequest.put("longi", gpsTracker.longitude);

        // Banking data for the active basket
        enableBankingRequest.put("data", profileService.getBankingData(profileService.getActiveBasket().name));

      } catch (JSONException ignored) {
      }

      // RequestFactory turns the JSON string into the request description. The request goes onto
      // the app-wide Volley queue, so the listener runs later and asynchronously.
      RequestInfo requestInfo = RequestFactory.enableBanking(enableBankingRequest.toString());
      DataRequestBanking<DataResponse> enableBanking = new DataRequestBanking<>(
          requestInfo, new EnableBankingListener(BankingActivity.this, progressDialog));
      DradaTroApp.volleyQueue.add(enableBanking);
    } else {
      LogUtil.d(logTag, "Session expired.");
      CommonUtil.showFailureDialogAndLogout(null, BankingActivity.this, profileService, true,
          getResources().getString(R.string.label_session_expired));
    }
  }

  private void showTransactionHistoryRbl() {
    Intent i = new Intent(this, BankingTransactionHistoryRbl.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  /**
   * BankingHistoryActivity reads "type" back with getSerializableExtra and receives vendorId
   * through its own injected extra.
   */
  private void showTransactionHistory() {
    Intent i = new Intent(this, BankingHistoryActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  /**
   * Each navigation method here builds the same kind of intent: a target activity plus the "type"
   * and "vendorId" extras. A target that reads either value must use exactly these keys.
   */
  private void addDepositor() {
    Intent i = new Intent(this, AddDepositorActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  private void addBeneficiary() {
    Intent i = new Intent(this, AddBeneficiaryActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  private void performTransaction() {
    Intent i = new Intent(this, BankingTransactionActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  private void performRefund() {
    Intent i = new Intent(this, RefundActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  private void nonVerifiedRemitter(){
    Intent i = new Intent(this, NonVerifiedRemitterActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  public void deleteBeneficiary(){
    Intent i = new Intent(this, DeleteBenificaryActivity.class);
    i.putExtra("type", currentView);
    i.putExtra("vendorId", vendorId);
    startActivity(i);
  }

  // Fetch the customer's products for this vendor to decide which banking view to show
  private void callCustomerProductsApi() {
    // Unlike the enable-banking dialog, this one is cancelable. Cancelling only dismisses it: the
    // request stays queued, and a later response still picks and shows the view.
    this.progressDialog = ProgressDialog.show(
        BankingActivity.this,
        getString(R.string.label_getting_info),
        getString(R.string.label_please_wait),
        true,
        true,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            progressDialog.dismiss();
          }
        });
    // The parameters are nested under a "request" key. As in enableBanking, a JSONException
    // silently drops the remaining fields.
    JSONObject request = new JSONObject();
    JSONObject para = new JSONObject();
    try {
      para.put("vendorId", vendorId);
      // isFlexiCharge is sent as the string "1", not as a number.
      para.put("isFlexiCharge", "1");
      para.put("deviceId", deviceInfoProvider.deviceId());
      para.put("sessionKey", profileService.getSessionKey());

      request.put("request", para);
    } catch (JSONException ignored) {
    }
    RequestInfo requestInfo = RequestFactory.customerProducts(request.toString());
    // The click listener given to the base class shows the verify-failed dialog through CommonUtil
    // whenever BaseRequestListener invokes it.
    DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<>(requestInfo, new
        CallCustomerProductsListener(BankingActivity.this, progressDialog,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, true,
                getString(R.string.error_failed_to_verify));

          }
        }));
    // Execute the request
    DradaTroApp.volleyQueue.add(requestVolley);
  }

  /**
   * Handles the products response; only onServerFailure is overridden here, so every other failure
   * path is left to BaseRequestListener.
   */
  private class CallCustomerProductsListener extends BaseRequestListener {

    public CallCustomerProductsListener(Activity parent, ProgressDialog progressDialog,
                                        DialogInterface.OnClickListener clickListener) {
      super(parent, progressDialog, clickListener);
    }

    @Override
    public void onResponse(DataResponse response) {
      // Dismisses the loading dialog first, so the notification dialog or the newly shown section
      // is not covered by it.
      if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      // Only a Success status, compared case-insensitively, picks and shows a view. A null
      // response or any other status leaves currentView unset and switchView uncalled.
      if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")) {
        List<ProductTwo> products = response.products;
        // A null or empty product list goes straight to NO_BANKING.
        if (!NullChecker.isNull(products) && !products.isEmpty()) {

          ProductTwo productBanking = products.get(0); //TODO: This assumes only First product will be the Banking product.
          // Only the first product's notification is checked. When it is non-empty, it is shown in
          // an internal dialog under the notification label.
          if (NullChecker.isNotNull(productBanking) && NullChecker.isNotEmpty(productBanking.notification)) {
            CommonUtil.showInternalDialog(progressDialog, BankingActivity.this, profileService,
                false, false, productBanking.notification, R.string.label_notification);
          } else if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }

          // Persist vendor relevant product(s) to local data store
          vendorDataService.clearBasketProducts();
          // After clearBasketProducts, each returned product is stored through addProductToBasket
          // under a Basket built from that product's own basketName and basketId.
          for (ProductTwo productTwo :  products) {
            LogUtil.d(logTag, "adding product for basket" + productTwo.basketName);
            Basket b = new Basket();
            b.name = productTwo.basketName;
            b.id = productTwo.basketId;
            vendorDataService.addProductToBasket(b, productTwo);
          }
          // The first product decides the view only when its basketId equals the active basket's
          // id. Names are compared case-insensitively, so a name that differs from a listed one
          // only in letter case still matches it. Any other name, or a matching product from a
          // different basket, gives NO_BANKING.
          if (productBanking.basketId == profileService.getActiveBasket().id) {
            if (productBanking.name.equalsIgnoreCase("RBL")) {
              currentView = Constants.BankingViewType.RBL;
            } else if (productBanking.name.equalsIgnoreCase("ICICI")) {
              currentView = Constants.BankingViewType.ICICI;
            } else if (productBanking.name.equalsIgnoreCase("spice")) {
              currentView = Constants.BankingViewType.SPICE;
            } else if (productBanking.name.equalsIgnoreCase("EkoRemittance")) {
              currentView = Constants.BankingViewType.EKO;
            } else {
              currentView = Constants.BankingViewType.NO_BANKING;
            }
          }else {
            currentView = Constants.BankingViewType.NO_BANKING;
          }
        } else {
          currentView = Constants.BankingViewType.NO_BANKING;
        }
        // Runs for every Success response, including an empty list, so in that case the disabled
        // section is shown.
        switchView(currentView);
      }
    }

    @Override
    public void onServerFailure(ParsedError error) {
      // Shows the fatal server error text through CommonUtil's failure dialog, which also receives
      // the progress dialog.
      CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, false, getString(R.string.fatal_server_error));
    }

    @Override
    public Type responseType() {
      return new TypeToken<DataResponse>() {
      }.getType();
    }
  }

  /**
   * Reports the outcome of the enable request. Success shows the server's message, and each
   * failure kind maps to its own failure dialog text.
   */
  private class EnableBankingListener extends BaseRequestListener implements DataResponseJson.ErrorListener {

    public EnableBankingListener(Activity parent, ProgressDialog progressDialog) {
      super(parent, progressDialog);
    }

    @Override
    public void onResponse(DataResponse response) {
      // The server's message text is shown as-is, with R.string.label_request_sent passed as the
      // label.
      CommonUtil.showInternalDialog(progressDialog, BankingActivity.this, profileService, false, false, response.message, R.string.label_request_sent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      String message;
      // Volley errors are sorted by type. A TimeoutError and a NoConnectionError each get their
      // own text, and any other VolleyError gets the generic try-later message.
      if (error instanceof TimeoutError) {
        message = "Network request timed out";
      } else if (error instanceof NoConnectionError) {
        message = "No internet Access, Check your internet connection.";
      } else {
        message = "Something went wrong. Please try after sometime.";
      }
      CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, false, message);
    }

    @Override
    public void onServerFailure(ParsedError error) {
      CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, false, getString(R.string.fatal_server_error));
    }

    @Override
    public void onAuthFailure(ParsedError error) {
      // Auth failures and parsing failures share the internal-error text, while an error-code
      // failure shows the message supplied with it.
      CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, false, getString(R.string.label_internal_error));
    }

    @Override
    public void onParsingCodeFailure() {
      CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, false, getString(R.string.label_internal_error));
    }

    @Override
    public void onErrorCodeFailure(String message) {
      CommonUtil.showFailureDialog(progressDialog, BankingActivity.this, profileService, false, message);
    }

    @Override
    public Type responseType() {
      // The Gson TypeToken tells the request layer to read the body as a DataResponse, the same
      // type CallCustomerProductsListener uses.
      return new TypeToken<DataResponse>() {
      }.getType();
    }
  }

}
