/*
 * Gson model for the JSON replies the app reads from its server: Gson fills each field whose name,
 * or @SerializedName value, matches a key, and leaves the rest at null, zero or false. The generic
 * d and data fields carry a per-call payload typed by T. Listener supplies the Type for that
 * parse, and the two error interfaces offer the same three failure callbacks, one with ParsedError
 * and one with ParsedErrorTwo.
 */
package in.co.dradatro.app.network;

import com.android.volley.Response;
import com.google.gson.annotations.SerializedName;

import in.co.dradatro.app.models.Apps;
import in.co.dradatro.app.models.BajajCityDetails;
import in.co.dradatro.app.models.BajajFieldValidator;
import in.co.dradatro.app.models.BajajInsurerDetails;
import in.co.dradatro.app.models.BajajPremiumDetails;
import in.co.dradatro.app.models.BajajVehicleDetails;
import in.co.dradatro.app.models.BankingTransactionRbl;
import in.co.dradatro.app.models.Beneficiary;
import in.co.dradatro.app.models.MposHistory;
import in.co.dradatro.app.models.ObjPremiumSummeryList;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.Recipient;
import in.co.dradatro.app.models.Retailer;
import in.co.dradatro.app.models.SecondaryDetails;
import in.co.dradatro.app.models.Validators;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A wrapper class for a volley request/response with interfaces for error handling. DataResponse
 * is used by Gson to parse the json response from the server
 */

public class DataResponse<T> {

  /**
   * Gson matches keys case-sensitively, so "Status" fills this field and "status" fills the
   * lowercase one below; the two are independent.
   */
  public String Status;
  public String name;
  public String userName;
  public long UpperLimit;
  public double transferLimit;
  public int isActivated;
  public String status;

  /**
   * Stays 0 when the key is absent, so a 0 here cannot be told apart from a missing code.
   */
  public int responseCode;
  /**
   * Package-private, yet still filled by Gson, which sets fields by reflection regardless of
   * access.
   */
  String remarks;

  @SerializedName("userId")
  public int id;

  public String DECID;
  public String remitterName;
  public String depositorName;
  public String depositorMobile;

  public String technicalReason;

  @SerializedName("responseStatus")
  public String spiceResponseStatus;

  @SerializedName("Message")
  public String message;

  @SerializedName("RBLtransactionid")
  public String rblTransactionId;

  @SerializedName("eprsTransactionID")
  public String eprsTransactionID;

  @SerializedName("mobileNo")
  public String mobile;

  @SerializedName("stateName")
  public String state;

  @SerializedName("cityName")
  public String city;

  @SerializedName("pinCode")
  public String pincode;

  @SerializedName("emailId")
  public String email;

  @SerializedName("devicePwd")
  public String mposPassword;

  @SerializedName("notificationMessage")
  public String notification;

  @SerializedName("companyName")
  public String company;

  @SerializedName("mposDeviceId")
  public String deviceSerial;

  @SerializedName("amount")
  public String amount;

  @SerializedName("sessionKey")
  public String sessionKey;

  @SerializedName("sessionUpdateURL")
  public String sessionUpdateUrl;

  @SerializedName("sessionUpdateTime")
  public String sessionUpdateTime;

  @SerializedName("updateUserInformation")
  public boolean updateUserInformation;

  @SerializedName("appList")
  public List<Apps> apps;

  @SerializedName("activatedBankVendor")
  public String activatedBankVendor;

  @SerializedName("balance")
  public String basketBalance;

  // Corporate response fields
  @SerializedName("customerMargin")
  public String margin;
  @SerializedName("customerMarginDetails")
  public String marginDetails;
  /**
   * Both d and data hold the payload as T; Gson can only build the concrete type when given the
   * full parameterized Type, and with the raw class it falls back to generic maps and lists.
   */
  public T d;
  public T data;
  @SerializedName("LastRefreshedDate")
  public String lastRefreshedDate;
  @SerializedName("isAPKUpdated")
  public int updateApk;
  @SerializedName("updateAPKMessage")
  public String updateApkMessage;

  @SerializedName("listPrimarySecondryDetails")
  public List<SecondaryDetails> secondaryDetails;
  /**
   * remitterid and remitterId bind to keys that differ only in case, so whichever one the server
   * sends is the one filled.
   */
  public String remitterid;
  public String remitterId;

  public List<Beneficiary> beneficiary;

  public String beneficiaryid;

  // Bajaj
  @SerializedName("transactionID")
  public String bajajTransactionId;
  @SerializedName("premiumAmount")
  public String bajajPolicyAmount;
  /**
   * The key is matched exactly as written, so the server must send this spelling for the issue
   * date to be read.
   */
  @SerializedName("plicyIssueDate")
  public String bajajPolicyIssueDate;
  @SerializedName("signedUrl")
  public String bajajPolicyUrl;
  @SerializedName("policyRefNo")
  public String bajajPolicyRefNo;
  @SerializedName("manufacturingYear")
  public List<String> years;
  @SerializedName("cityList")
  public List<BajajCityDetails> cities;
  @SerializedName("vehicleList")
  public List<BajajVehicleDetails> vehicles;
  public ObjPremiumSummeryList objPremiumSummeryList;
  @SerializedName("insCompanyList")
  public List<BajajInsurerDetails> insurerDetailsList;
  @SerializedName("objPremiumDetails")
  public BajajPremiumDetails bajajPremiumDetails;
  @SerializedName("listValidators")
  public List<Validators> validators;
  public List<BajajFieldValidator> fieldValidatorList;
  public String currentNCB;
  public List<String> previousNCB;
  public String premiumCoverDetails;
  @SerializedName("listRetailersForSecondry")
  public List<Retailer> retailers;
  public String finalPremium;
  public String netPremium;
  public String serviceTax;
  public String krishiKalyanCess;
  public String swachhBharatCess;

  public String bcagent;

  /**
   * Nested error object; null when the reply has no errorres key.
   */
  public ErrorBanking errorres;

  @SerializedName("recipientList")
  public List<Recipient> recipients;

  // MPOS
  @SerializedName("transactionList")
  public List<MposHistory> history;

  // Banking
  @SerializedName("items")
  public List<BankingTransactionRbl> bankingHistory;

  @SerializedName("listProducts")
  public List<ProductTwo> products;

  /**
   * Prints only the lowercase status, not Status, together with the code and the two messages;
   * payload fields are left out.
   */
  @Override public String toString() {
    return "DataResponse {" +
        "status=" + status +
        ", responseCode=" + responseCode +
        ", message='" + message + '\'' +
        ", technicalReason='" + technicalReason + '\'' +
        '}';
  }

  /**
   * Supplies the type used to parse the result string
   */
  public interface Listener<T> extends Response.Listener<T> {
    /**
     * Returning a parameterized Type rather than a Class keeps generic arguments, such as
     * DataResponse's T, available to the parser.
     */
    Type responseType();
  }

  /**
   * Error callback interface.
   */
  public interface ErrorListener<T> extends Response.ErrorListener {

    /**
     * DefaultErrorListener answers this with a dialog that also receives the ProfileService, while
     * the other two callbacks share one generic handler.
     */
    void onAuthFailure(ParsedError parsedStatus);

    void onNetworkFailure(ParsedError parsedStatus);

    void onServerFailure(ParsedError parsedStatus);
  }

  /**
   * Same three callbacks as ErrorListener but with ParsedErrorTwo, and the server-failure callback
   * also receives the parsed DataResponse.
   */
  public interface ErrorListenerTwo<T> extends Response.ErrorListener{

    void onAuthFailure(ParsedErrorTwo parsedStatus);

    void onNetworkFailure(ParsedErrorTwo parsedStatus);

    /**
     * err carries the server's decoded reply alongside the error, so implementations can read
     * fields such as errorres; DefaultErrorListenerTwo ignores it.
     */
    void onServerFailure(ParsedErrorTwo parsedStatus, DataResponse err);
  }

}
