/*
 * Builds the POST request descriptors for every remote call the app makes: each public static
 * method pairs one fixed endpoint with a body and returns the RequestInfo made by
 * RequestInfo.buildPostRequest, after logAndReturn has written it to the debug log. Bodies come in
 * two forms: name-value lists for form-style calls, and ready-made strings for the rest. Most list
 * bodies start from withDeviceInfo, which supplies a nonce and DeviceId, or from
 * withDeviceInfoAndSession, which also adds SessionKey; the method then adds its own pairs or
 * appends the shared pairs to a list the caller supplies. The only shared state is the static
 * DeviceInfoProvider, and it must be injected before any method that adds device pairs runs.
 */
package in.co.dradatro.app.network;

import com.google.inject.Inject;

import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every member is static and there is no instance state, so callers use RequestFactory.login(...)
 * and the other methods directly; two calls share nothing except the injected provider.
 */
public class RequestFactory {

    /**
     * getSimpleName yields "RequestFactory"; logAndReturn uses it as the tag on every debug line.
     */
    private static final String logTag = RequestFactory.class.getSimpleName();

    /**
     * Guice sets a static field only when a module calls requestStaticInjection for this class.
     * Until then the field is null and withDeviceInfo throws NullPointerException, so every
     * list-based method except signup depends on that setup having run first.
     */
    @Inject
    private static DeviceInfoProvider deviceInfoProvider;

    /**
     * No SessionKey is sent here; the body pairs go out in the order nonce, DeviceId, Username,
     * Password.
     */
    public static RequestInfo login(String username, String password) {
        List<NameValuePair> nvp = withDeviceInfo();

        nvp.add(new BasicNameValuePair("Username", username));
        nvp.add(new BasicNameValuePair("Password", password));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/AuthenticateCustomer", nvp),
                "login");
    }

    /**
     * Integer.toString(userId) unboxes the Integer, so a null userId throws NullPointerException
     * before any request is built; for example 1052 becomes "1052".
     */
    public static RequestInfo register(String sessionKey, String username, String password, Integer userId) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("UserName", username));
        nvp.add(new BasicNameValuePair("Password", password));
        nvp.add(new BasicNameValuePair("CustomerId", Integer.toString(userId)));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/CreateUsername", nvp),
                "register");
    }

    /**
     * The caller's list is forwarded unchanged, with no nonce, DeviceId or SessionKey added, so
     * the caller must put every pair the server needs into it.
     */
    public static RequestInfo signup(List<NameValuePair> nvp) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/SignupAffiliate", nvp),
                "signup");
    }

    /**
     * The amount is formatted with Double.toString, so the server receives that exact text: 250.5
     * becomes "250.5", 100 becomes "100.0", and 12345678 becomes "1.2345678E7", because
     * Double.toString switches to exponent form at ten million and above.
     */
    public static RequestInfo transfer(String sessionKey, int parentId, double amount) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("ParentID", Integer.toString(parentId)));
        nvp.add(new BasicNameValuePair("amount", Double.toString(amount)));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/Transfer/Request", nvp),
                "transfer");
    }

    /**
     * The body holds only the three shared pairs: nonce, DeviceId and SessionKey.
     */
    public static RequestInfo transferHistory(String sessionKey) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/Transfer/List",
                withDeviceInfoAndSession(sessionKey)), "transferHistory");
    }

    /**
     * The shared pairs are appended to the end of the caller's own list, which is mutated in place
     * and then used as the body. The list must support addAll: a fixed-size list from
     * Arrays.asList throws UnsupportedOperationException. Passing the same list into a second call
     * leaves it holding two sets of nonce, DeviceId and SessionKey. The other methods that take a
     * caller list behave the same way.
     */
    public static RequestInfo purchase(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/PurchaseProduct", nvp),
                "purchase");
    }

    /**
     * lastRefreshedDate is passed through untouched, with no parsing or formatting here, so the
     * caller must supply it in whatever text form the server accepts.
     */
    public static RequestInfo purchaseHistory(String sessionKey, String lastRefreshedDate) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("LastRefreshedDate", lastRefreshedDate));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/UpdateTransactionStatus",
                nvp), "purchaseHistory");
    }

    /**
     * Like login, this sends no SessionKey; the body is nonce, DeviceId, UserName.
     */
    public static RequestInfo forgotPassword(String username) {
        List<NameValuePair> nvp = withDeviceInfo();

        nvp.add(new BasicNameValuePair("UserName", username));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/Password/Reset",
                nvp), "forgotPassword");
    }

    public static RequestInfo getVendorData(String sessionKey) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetVendorData",
                withDeviceInfoAndSession(sessionKey)), "getVendorData");
    }

    /**
     * This targets a separate host and starts from withDeviceInfo, not withDeviceInfoAndSession,
     * so the session key goes out under the lowercase key "sessionkey" rather than "SessionKey".
     * The body order is nonce, DeviceId, registrationid, username, sessionkey, userid, app, and
     * the two ints are sent as decimal text.
     */
    public static RequestInfo ecmRegistration(String sessionKey, String registrationId,
            String username, int userId, int appId) {
        List<NameValuePair> nvp = withDeviceInfo();

        nvp.add(new BasicNameValuePair("registrationid", registrationId));
        nvp.add(new BasicNameValuePair("username", username));
        nvp.add(new BasicNameValuePair("sessionkey", sessionKey));
        nvp.add(new BasicNameValuePair("userid", Integer.toString(userId)));
        nvp.add(new BasicNameValuePair("app", Integer.toString(appId)));

        return logAndReturn(RequestInfo.buildPostRequest("https://ecm.shopapp.example/napi/register", nvp),
                "ecmRegistration");
    }

    /**
     * Same append-to-caller-list pattern as purchase; the caller's pairs come first and the shared
     * pairs follow.
     */
    public static RequestInfo addDepositor(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/AddDepositor", nvp),
                "addDepositor");
    }

    /**
     * verifyDepositor and verifyBeneficiary post to the same verification endpoint and are built
     * identically, so only the caller's pairs and the log label tell them apart; verifyRefund
     * below uses that endpoint too.
     */
    public static RequestInfo verifyDepositor(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/BankVerify", nvp),
                "verifyDepositor");
    }

    /**
     * This method and getDepositor build identical bodies (the shared pairs plus mobileNo) but
     * post to different endpoints. The number is sent as given, with no normalisation.
     */
    public static RequestInfo depositorInformation(String sessionKey, String mobileNumber) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("mobileNo", mobileNumber));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/DepositorInformation",
                nvp), "depositorInformation");
    }

    /**
     * The bankID here is the fixed string "0", not a caller value; listBankCities sends a
     * caller-chosen id under the same key.
     */
    public static RequestInfo listAllBanks(String sessionKey) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("bankID", "0"));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/ListBankName", nvp),
                "listAllBanks");
    }

    /**
     * bankId is sent as decimal text through Integer.toString, so 12 becomes "12" and a negative
     * id such as -3 becomes "-3"; no range check is made here.
     */
    public static RequestInfo listBankCities(String sessionKey, int bankId) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("bankID", Integer.toString(bankId)));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/ListBankCity", nvp),
                "listBankCities");
    }

    /**
     * Both ids are appended after the shared pairs in the order bankID, cityId, each as decimal
     * text.
     */
    public static RequestInfo listBankBranches(String sessionKey, int bankId, int cityId) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("bankID", Integer.toString(bankId)));
        nvp.add(new BasicNameValuePair("cityId", Integer.toString(cityId)));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/ListBranchByCity", nvp),
                "listBankBranches");
    }

    /**
     * Only the branch id is added, so this needs no bank or city id even though the listing calls
     * above take them.
     */
    public static RequestInfo getIFSCCodeByBranch(String sessionKey, int branchId) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("branchId", Integer.toString(branchId)));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetIFSCByBranch", nvp),
                "getIFSCCodeByBranch");
    }

    /**
     * The IFSC code is sent exactly as passed; it is not trimmed or upper-cased here.
     */
    public static RequestInfo getBankDetailsByIFSCCode(String sessionKey, String ifscCode) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("IFSCcode", ifscCode));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetBankDetailsByIFSC", nvp),
                "getBankDetailsByIFSCCode");
    }

    public static RequestInfo getDepositor(String sessionKey, String mobileNumber) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("mobileNo", mobileNumber));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetDepositor",
                nvp), "getDepositor");
    }

    /**
     * Same append-to-caller-list pattern: the caller's pairs come first and the shared pairs
     * follow.
     */
    public static RequestInfo addBeneficiary(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/AddBeneficiary", nvp),
                "addBeneficiary");
    }

    /**
     * This posts to the same verification endpoint as verifyDepositor, with identical
     * construction.
     */
    public static RequestInfo verifyBeneficiary(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/BankVerify", nvp),
                "verifyBeneficiary");
    }

    /**
     * The caller's list carries the transfer details; this method contributes only the shared
     * pairs appended at its end.
     */
    public static RequestInfo requestFundTransfer(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/RequestFundTransfer", nvp),
                "requestFundTransfer");
    }

    /**
     * refund is overloaded: Java selects by argument count, so refund(sessionKey, referenceNumber)
     * reaches this form-body endpoint, while the one-argument refund further down posts a string
     * body to the banking API.
     */
    public static RequestInfo refund(String sessionKey, String referenceNumber) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("referenceNo", referenceNumber));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/RefundTransaction", nvp),
                "refund");
    }

    /**
     * The fixed pair state "4" is placed before the caller's values, and retryCount is sent as
     * decimal text (2 becomes "2"). The endpoint is the same verification endpoint used by
     * verifyDepositor and verifyBeneficiary.
     */
    public static RequestInfo verifyRefund(String sessionKey, String referenceNumber, String code,
                                           int retryCount) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("state", "4"));
        nvp.add(new BasicNameValuePair("referenceNo", referenceNumber));
        nvp.add(new BasicNameValuePair("SMSCode", code));
        nvp.add(new BasicNameValuePair("count", Integer.toString(retryCount)));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/BankVerify", nvp),
                "verifyRefund");
    }

    /**
     * The body is only the shared pairs; no filter or paging values are added here.
     */
    public static RequestInfo bankingCustomerHistory(String sessionKey) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetBankingCustomersHistory",
                nvp), "bankingCustomerHistory");
    }

    /**
     * Any filters for the history come in the caller's list, and the shared pairs are appended
     * after them.
     */
    public static RequestInfo bankingTransactionHistory(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(
                RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetBankingTransactionHistory", nvp),
                "bankingTransactionHistory");
    }

    /**
     * Unlike transfer, the amount already arrives as a String and is sent verbatim, so "100" stays
     * "100" rather than becoming "100.0".
     */
    public static RequestInfo calculateBankingTransactionAmount(String sessionKey, String amount) {
        List<NameValuePair> nvp = withDeviceInfoAndSession(sessionKey);

        nvp.add(new BasicNameValuePair("amount", amount));

        return logAndReturn(
                RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetAmountCalculations",
                        nvp), "calculateBankingTransactionAmount");
    }

    /**
     * The same instance is returned so that each public method can wrap its build call inline. The
     * log line reads "[label] " followed by RequestInfo's string form, e.g. "[login] ..." under
     * the tag RequestFactory.
     */
    private static RequestInfo logAndReturn(RequestInfo requestInfo, String methodName) {
        LogUtil.d(logTag, "[" + methodName + "] " + requestInfo);
        return requestInfo;
    }

    /**
     * Each call returns a new ArrayList, so callers can add to it without affecting other
     * requests. The order is always nonce first, then DeviceId.
     */
    private static List<NameValuePair> withDeviceInfo() {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();

        // The nonce is the current time in milliseconds since the epoch, written as decimal text.
        // Two requests built within the same millisecond therefore carry the same nonce.
        nvp.add(new BasicNameValuePair("nonce", Long.toString(new Date().getTime())));
        nvp.add(new BasicNameValuePair("DeviceId", deviceInfoProvider.deviceId()));

        return nvp;
    }

    /**
     * SessionKey is appended third, after nonce and DeviceId. The key is not checked here, so
     * whatever the caller holds, including null, is what gets sent.
     */
    private static List<NameValuePair> withDeviceInfoAndSession(String sessionKey) {
        List<NameValuePair> nvp = withDeviceInfo();

        nvp.add(new BasicNameValuePair("SessionKey", sessionKey));

        return nvp;
    }

    /**
     * Same append-to-caller-list pattern; the caller's password fields stay ahead of the shared
     * pairs.
     */
    public static RequestInfo changePassword(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/ChangePassword",
                nvp), "changePassword");
    }

    /**
     * Same append-to-caller-list pattern as the other methods that take a caller list.
     */
    public static RequestInfo saveLoginInformation(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/SaveLoginInformation",
                nvp), "saveLoginInformation");
    }

    /**
     * withDeviceInfoAndSession already returns a fresh list, so copying it into another new list
     * leaves the body identical: nonce, DeviceId, SessionKey.
     */
    public static RequestInfo getRelianceBillingCycle(String sessionKey) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetRelianceBillingCycle",
                nvp), "getRelianceBillingCycle");
    }

    /**
     * The caller's bill fields come first and the shared pairs are appended after them.
     */
    public static RequestInfo verifyBill(String sessionKey, List<NameValuePair> nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/VerifyBill", nvp),
                "verifyBill");
    }

    /**
     * From here on, most methods take a ready-made string body: no nonce, DeviceId or SessionKey
     * is added, so the caller's string must already hold everything the server needs. Calling
     * toString on a String returns the same object, but a null request throws NullPointerException
     * at that call, before buildPostRequest runs.
     */
    public static RequestInfo bankingVerifyAccount(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/CheckAccountNo", request.toString()),
                "bankingVerifyAccount");
    }
    /**
     * This and the banking-API methods that follow pass request straight to buildPostRequest
     * without calling toString on it.
     */
    public static RequestInfo enableBanking(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Customer/BankingRequest", request),
                "enableBanking");
    }

    public static RequestInfo registerRemitter(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Register/Remitter", request),
                "registerRemitter");
    }

    public static RequestInfo validateRemitter(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Validate/Remitter", request),
                "validateRemitter");
    }

    public static RequestInfo resendOtpRemitter(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/ResendOTP/Remitter", request),
                "resendOtpRemitter");
    }

    public static RequestInfo otpRemitter(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/OTP/Remitter", request),
                "otpRemitter");
    }

    public static RequestInfo registerBeneficiary(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Register/Beneficiary", request),
                "registerBeneficiary");
    }

    public static RequestInfo getRemitterDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/GetRemitterDetails", request),
                "getRemitterDetails");
    }

    public static RequestInfo validateBeneficiary(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Validate/Beneficiary", request),
                "validateBeneficiary");
    }

    public static RequestInfo resendOtpBeneficiary(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/ResendOTP/Beneficiary", request),
                "resendOtpBeneficiary");
    }

    public static RequestInfo remitterBeneficiaryDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Remitter/BeneficiaryDetails", request),
                "remitterBeneficiaryDetails");
    }

    public static RequestInfo transactionInitiate(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Transaction/Initiate", request),
                "transactionInitiate");
    }

    public static RequestInfo deleteBeneficiary(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Delete/Beneficiary", request),
                "deleteBeneficiary");
    }

    public static RequestInfo deleteValidateBeneficiary(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Delete/Validate/Beneficiary", request),
                "deleteValidateBeneficiary");
    }

    public static RequestInfo getServiceCharges(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/GetServiceCharges", request),
                "getServiceCharges");
    }

    public static RequestInfo refundOTP(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Refund/OTP", request),
                "refundOTP");
    }

    /**
     * This is the one-argument refund overload, with a string body; the two-argument form above
     * uses session pairs and a different host.
     */
    public static RequestInfo refund(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Refund", request),
                "refund");
    }

    public static RequestInfo customerTransactionDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Customer/Transaction/Details", request),
                "refund");
    }

    public static RequestInfo transactionReQuery(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/bankingapi/banking/Transaction/ReQuery", request),
                "refund");
    }
    /**
     * Unlike its neighbours, this posts a string body to the customer base path that the
     * form-style methods use.
     */
    public static RequestInfo bankToggleStatus(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/BankingToggleStatus", request),
                "refund");
    }

    /**
     * Same append-to-caller-list pattern as purchase, posting to a separate purchase endpoint.
     */
    public static RequestInfo purchaseProductOtherCategory(String sessionKey, List<NameValuePair>
            nvp) {
        nvp.addAll(withDeviceInfoAndSession(sessionKey));
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/PurchaseProductOtherCategory",
                nvp), "purchaseProductOtherCategory");
    }

    /**
     * vendorID is appended after the shared pairs, so the order is nonce, DeviceId, SessionKey,
     * vendorID. Note that the vendor id is the first parameter and the session key the second, the
     * reverse of the other methods.
     */
    public static RequestInfo getProductFixedTopupAmountsDetails(String vendorId, String sessionKey) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.addAll(withDeviceInfoAndSession(sessionKey));
        nvp.add(new BasicNameValuePair("vendorID", vendorId));

        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetProductFixedTopupAmountsDetails",
                nvp), "getProductFixedTopupAmountsDetails");
    }
    /**
     * Unlike login, this takes a string body and adds no device pairs, so any credentials and
     * device data must already be inside request.
     */
    public static RequestInfo loginTwo(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/authenticate", request.toString()),
                "loginTwo");
    }
    /**
     * The string body is forwarded as-is to the customer-products endpoint on the customer base
     * path.
     */
    public static RequestInfo customerProducts(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/customerproducts", request.toString()),
                "loginTwo");
    }
    public static RequestInfo verify(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/verify", request.toString()),
                "verify");
    }
    /**
     * purchaseProduct posts a string body to the same endpoint path that purchase fills with form
     * pairs, so the two differ only in body format.
     */
    public static RequestInfo purchaseProduct(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/PurchaseProduct", request.toString()),
                "PurchaseProduct");
    }
    /**
     * The body is forwarded unchanged to the session-update endpoint; nothing here adds a
     * timestamp or a session key.
     */
    public static RequestInfo beacon(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/UpdateSession", request.toString()),
                "beacon");
    }
    /**
     * The vehicle lookup, the no-claim and premium calculations, the insurer list and the policy
     * generation and download methods all follow one shape: a string body posted unchanged to the
     * customer base path.
     */
    public static RequestInfo getVehicleDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetVehicleDetails", request.toString()),
                "GetVehicleDetails");
    }
    public static RequestInfo calculatePreviousNCBForBajaj(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/CalculatePreviousNCBForBajaj", request.toString()),
                "CalculatePreviousNCBForBajaj");
    }
    public static RequestInfo calculateNCBForBajaj(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/CalculateNCBForBajaj", request.toString()),
                "CalculateNCBForBajaj");
    }
    public static RequestInfo calculatePremiumForBajaj(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/CalculatePremiumForBajaj", request.toString()),
                "CalculatePremiumForBajaj");
    }
    public static RequestInfo getInsuranceCompanies(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetInsuranceCompanies", request.toString()),
                "GetInsuranceCompanies");
    }
    public static RequestInfo generateBajajInsurancePolicy(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GenerateBajajInsurancePolicy", request.toString()),
                "GenerateBajajInsurancePolicy");
    }
    public static RequestInfo getBajajPolicyDownloadUrl(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetBajajPolicyDownloadUrl", request.toString()),
                "GetBajajPolicyDownloadUrl");
    }
    /**
     * Another pass-through: the caller's string body goes unchanged to the customer base path.
     */
    public static RequestInfo getPromotionalApps(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetPromotionalApps", request.toString()),
                "GetPromotionalApps");
    }
    /**
     * The initiate and update methods are separate calls; nothing here links them, so the caller
     * must carry any transaction identifier from the first response into the second body.
     */
    public static RequestInfo initiateEzetapTransaction(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/InitiateEzetapTransaction", request.toString()),
                "InitiateEzetapTransaction");
    }
    public static RequestInfo updateEzetapTransaction(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/UpdateEzetapTransaction", request.toString()),
                "UpdateEzetapTransaction");
    }
    /**
     * The history query is a string body forwarded unchanged to the customer base path.
     */
    public static RequestInfo getMposTransactionHistory(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetMposTransactionHistory", request.toString()),
                "GetMposTransactionHistory");
    }
    /**
     * The methods from here through deleteBeneficiarySpice post string bodies to a second
     * remittance base path, separate from the banking API used above.
     */
    public static RequestInfo registerRemitterInternalSpice(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/Internal/Register/Remitter", request),
                "registerRemitterInternalSpice");
    }
    public static RequestInfo registerRemitterSpice(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/Register/Remitter", request),
                "registerRemitterSpice");
    }
    public static RequestInfo getRemitterDetailsSpice(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/Remitter/BeneficiaryDetails", request),
                "getRemitterDetailsSpice");
    }
    /**
     * As with remitters, the internal beneficiary registration is its own endpoint, apart from the
     * public one under the banking API.
     */
    public static RequestInfo registerBeneficiaryInternalSpice(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/Internal/Register/Beneficiary", request),
                "registerBeneficiaryInternalSpice");
    }

    /**
     * This sends a resend request to the remitter endpoint on the second remittance base path,
     * again with a string body passed through unchanged.
     */
    public static RequestInfo resendOtpPin(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/ResendOTPMPIN/Remitter", request),
                "resendOtpPin");
    }

    /**
     * Unlike calculateBankingTransactionAmount, this posts a string body to a separate web-service
     * host instead of sending form pairs with a session.
     */
    public static RequestInfo getAmountCalculations(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://www.shopapp.example/hydrasales/services/BankTransactions.asmx/GetAmountCalculations", request),
                "GetAmountCalculations");
    }

    /**
     * The transaction is initiated with the caller's string body, unchanged, on the second
     * remittance base path.
     */
    public static RequestInfo transactionInitiateSpice(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/Transaction/Initiate", request),
                "transactionInitiateSpice");
    }

    /**
     * Deletion here goes to a state-change endpoint with the caller's string body, not to the
     * delete endpoints of the banking API.
     */
    public static RequestInfo deleteBeneficiarySpice(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/spicebanking/banking/state/change/Beneficiary", request),
                "deleteBeneficiarySpice");
    }

    /**
     * The initiate and update calls here use the V1 endpoints of the customer base path, separate
     * from the earlier initiate/update pair.
     */
    public static RequestInfo initiateMposTransaction(String request){
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/InitiateMposTransactionV1", request.toString()),
                "initiateMposTransaction");
    }

    public static RequestInfo updateMposTransaction(String request){
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/UpdateMposTransactionV1", request.toString()),
                "UpdateMposTransaction");
    }
    /**
     * This and shopkeeperPolicyCallBackRequest post to a market-support web-service path rather
     * than the customer base path.
     */
    public static RequestInfo mposDeviceRequest(String request){
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/MarketSupportServices/MarketSupportService.asmx/MposDeviceRequest", request.toString()),
                "MposDeviceRequest");
    }
    /**
     * The string body is forwarded unchanged to the customer base path.
     */
    public static RequestInfo referFriend(String request){
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/ReferenceForMposBusiness", request.toString()),
                "ReferFriend");
    }

    /**
     * The details lookup is another pass-through string body to the customer base path.
     */
    public static RequestInfo getCustomerMposDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetCustomerMposDetails", request.toString()),
                "GetCustomerMposDetails");
    }

    /**
     * The methods from here through refundTransaction use a third remittance base path, each
     * forwarding the caller's string body untouched.
     */
    public static RequestInfo remitterRegistration(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Remitter/RemitterRegistration", request),
                "RemitterRegistration");
    }
    public static RequestInfo remitterResendOtp(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Remitter/ResendOTP", request),
                "remitterResendOtp");
    }
    public static RequestInfo remitterRemitterVerification(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Remitter/RemitterVerification", request),
                "remitterRemitterVerification");
    }
    /**
     * The remitter details lookup on this path takes only the caller's string body.
     */
    public static RequestInfo getRemitterDetailsEko(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Remitter/GetRemitterDetails", request),
                "getRemitterDetailsEko");
    }
    public static RequestInfo recipinetRegistration(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Remitter/RecipinetRegistration", request),
                "recipinetRegistration");
    }
    /**
     * The transaction is executed from the caller's string body alone; nothing is added here.
     */
    public static RequestInfo doTransaction(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Transaction/DoTransaction", request),
                "doTransaction");
    }
    public static RequestInfo transactionDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Customer/TransactionDetails", request),
                "transactionDetails");
    }
    /**
     * refundOtp and refundOTP differ only in letter case, so Java treats them as two distinct
     * methods, and each posts to a different base path.
     */
    public static RequestInfo refundOtp(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Refund/OTP", request),
                "refundOtp");
    }
    /**
     * The refund itself is posted with the caller's string body, unchanged.
     */
    public static RequestInfo refundTransaction(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/EkoRemittance/banking/Refund/Transaction", request),
                "refundTransaction");
    }
    public static RequestInfo shopkeeperPolicyCallBackRequest(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://shopapp.example/MarketSupportServices/MarketSupportService.asmx/ShopkeeperPolicyCallBackRequest", request),
                "shopkeeperPolicyCallBackRequest");
    }
    /**
     * This posts a string body to the customer base path.
     */
    public static RequestInfo getRetailerInfoForSecondry(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/v1.6/customer/GetRetailerInfoForSecondry", request),
                "getRetailerInfoForSecondry");
    }
    /**
     * The last three methods post string bodies to a distributor base path on the same host as the
     * customer endpoints.
     */
    public static RequestInfo quickTransfer(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/dmcapi1.0/Distributer/QuickTransfer", request),
                "quickTransfer");
    }
    /**
     * The details lookup forwards the caller's string body unchanged to the distributor path.
     */
    public static RequestInfo getCustPrimarySecondryDetails(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/dmcapi1.0/Distributer/GetCustPrimarySecondryDetails", request),
                "getCustPrimarySecondryDetails");
    }
    /**
     * The balance query forwards the caller's string body unchanged to the distributor path.
     */
    public static RequestInfo getDistributorBalance(String request) {
        return logAndReturn(RequestInfo.buildPostRequest("https://a.shopapp.example/dmcapi1.0/Distributer/GetDistributorBalance", request),
                "getDistributorBalance");
    }

}
