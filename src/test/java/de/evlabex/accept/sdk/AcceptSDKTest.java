/*
 * Exercises AcceptSDK against a StubServer over real HTTP, running Robolectric's main looper by
 * hand until each request's listener fires. Every test gets a new server and init in setUp and a
 * finish in tearDown, and login() comes before any call that needs a session. Result collects the
 * ApiResult and value of any request, and await spins until the ApiResult arrives. The tests cover
 * login and session refresh, the mapping of HTTP status codes into ApiResult, terminal
 * configuration by serial, a card payment from preauthorisation through completion, listing,
 * receipts and reversal, and included tax.
 */
package de.evlabex.accept.sdk;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import de.evlabex.accept.sdk.backend.AcceptTerminalConfiguration;
import de.evlabex.accept.sdk.backend.AcceptTransaction;
import de.evlabex.accept.sdk.cnp.PreAuthResultCodeType;
import de.evlabex.accept.sdk.cnp.PreAuthorisationResult;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.PaymentItem;
import de.evlabex.accept.sdk.model.TerminalInfo;
import de.evlabex.accept.sdk.swiper.CNPCard;
import de.evlabex.accept.sdk.util.TaxUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK calls the app makes, run against the stand-in payment backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcceptSDKTest {

    private static final String USER = "ravi.mpos@example.com";
    private static final String PASSWORD = "Mpos@101";
    /**
     * The serial the server holds a configuration for; the terminal-configuration test checks a
     * second serial that it does not know.
     */
    private static final String SERIAL = "10203040";

    private StubServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        context = RuntimeEnvironment.getApplication();
        AcceptSDK.init(context, "client", "secret", server.url() + "/");
    }

    @After
    public void tearDown() {
        AcceptSDK.finish();
        server.stop();
    }

    /** Runs the main looper until the listener has been told, with the real HTTP calls. */
    static <T> Result<T> await(Result<T> result) {
        // Waits at most 20 s. Each round runs the main looper's pending tasks, where the listener
        // is posted, then sleeps so the HTTP threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (result.apiResult == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // No listener call within the limit fails the test rather than returning an empty Result.
        if (result.apiResult == null) fail("no answer");
        return result;
    }

    /**
     * Both fields are volatile, and apiResult is written after value. Once await sees a non-null
     * apiResult, the matching value is therefore visible too.
     */
    static class Result<T> implements OnRequestFinishedListener<T> {
        volatile ApiResult apiResult;
        volatile T value;

        @Override
        public void onRequestFinished(ApiResult apiResult, T result) {
            this.value = result;
            this.apiResult = apiResult;
        }
    }

    private void login() {
        Result<Object> login = new Result<>();
        // login returns true when the request was started, and the ApiResult then has to report
        // success.
        assertTrue(AcceptSDK.login(USER, PASSWORD, login));
        assertTrue(await(login).apiResult.getDescription(), login.apiResult.isSuccess());
    }

    @Test
    public void loginStoresTheSessionAndTheMerchantAndRunsTheLoginSteps() {
        // the reader extension's login step fetches the reader configuration files
        AcceptSDK.loadExtensions(context, null, true, false);
        // With the extension loaded, exactly one login step is registered, and login() runs it.
        assertEquals(1, AcceptSDK.getExtensionLoginSteps().size());
        login();
        // The saved configuration file shows that the extension's login step ran as part of login.
        assertTrue(context.getFileStreamPath("thyron_iccapp.cfg").exists());
        assertTrue(AcceptSDK.isLoggedIn());
        // Currency, country code, category code and minimum amount all come from the merchant data
        // the server returns at login.
        assertEquals("INR", AcceptSDK.getCurrency());
        assertEquals(356, AcceptSDK.getEMVConfig().getTerminalCountryCode());
        assertEquals(5411, AcceptSDK.getMerchantCategoryCode());
        assertEquals(new BigDecimal("1.00"), AcceptSDK.getPrefMinAmount());

        // the session refresh the app starts on resume
        Result<HashMap<String, String>> refresh = new Result<>();
        // The refresh must succeed and leave the session logged in.
        assertTrue(AcceptSDK.sessionRefresh(refresh));
        assertTrue(await(refresh).apiResult.isSuccess());
        assertTrue(AcceptSDK.isLoggedIn());
    }

    @Test
    public void statusesOutside2xxFail() {
        // Status codes and expected results are paired by index. The 2xx codes map to Ok; 400 and
        // 404 map to IllegalArguments, 401 to Unauthorized, and 502 to InternalServerError. For
        // 422, the body's error code "-400" turns the result into SMSError.
        int[] statuses = {200, 201, 400, 401, 404, 422, 502};
        ApiResult.Code[] codes = {ApiResult.Code.Ok, ApiResult.Code.Ok, ApiResult.Code.IllegalArguments,
                ApiResult.Code.Unauthorized, ApiResult.Code.IllegalArguments, ApiResult.Code.SMSError,
                ApiResult.Code.InternalServerError};
        for (int i = 0; i < statuses.length; i++) {
            ApiResult result = new ApiResult();
            // Each result starts in the success state, so the status alone has to turn it into a
            // failure.
            result.success();
            result.handleResponse(new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, statuses[i], "")),
                    "{\"errors\":{\"base\":[{\"code\":\"-400\",\"body\":\"no sms\"}]}}");
            assertEquals("status " + statuses[i], codes[i], result.getCode());
        }
    }

    @Test
    public void wrongPasswordIsUnauthorized() {
        Result<Object> login = new Result<>();
        AcceptSDK.login(USER, "wrong", login);
        // A refused login reports Unauthorized and leaves no session behind.
        assertEquals(ApiResult.Code.Unauthorized, await(login).apiResult.getCode());
        assertFalse(AcceptSDK.isLoggedIn());
    }

    @Test
    public void terminalConfigurationIsFetchedForTheTerminalSerial() throws Exception {
        login();
        // The configuration request is keyed by the terminal serial, so the terminal info must be
        // set first.
        AcceptSDK.setTerminalInfo(new TerminalInfo(SERIAL, "2.1.0", "SPm2", null));
        AcceptTerminalConfiguration conf = AcceptSDK.getAcceptTerminalAIDConfiguration(context, true);
        assertEquals("5411", conf.merchantCategoryCode);
        assertTrue(conf.aidConfigurations.containsKey("A0000000031010"));
        assertEquals("1.2.0", AcceptSDK.fetchFirmwareVersionInfo().getBody().version);

        // A serial the server does not know makes the fetch throw ConfigurationException.
        AcceptSDK.setTerminalInfo(new TerminalInfo("99999999", "2.1.0", "SPm2", null));
        try {
            AcceptSDK.getAcceptTerminalAIDConfiguration(context, true);
            fail("unknown terminal configured");
        } catch (AcceptSDK.ConfigurationException expected) {
        }
    }

    @Test
    public void cardPaymentIsPreauthorisedCompletedListedReceiptedAndReversed() {
        login();
        AcceptSDK.startPayment();
        AcceptSDK.setPaymentMethod(AcceptSDK.PaymentMethod.TERMINAL);
        CNPCard card = new CNPCard();
        card.setTruncatedT2("4761739001010010=2512", false);
        card.setCardholderName("KUMAR/RAVI");
        // cryptogram (9F26) and cryptogram information data (9F27) as the reader reports them
        card.setEMVICCData("9F2608AABBCCDDEEFF00119F270180");
        // the surname comes first with or without a slash
        CNPCard spaced = new CNPCard();
        // The same name written with a space instead of a slash must give the same first name.
        spaced.setTruncatedT2("4761739001010010=2512", false);
        spaced.setCardholderName("KUMAR RAVI");
        AcceptSDK.setPaymentCardDetails(spaced);
        assertEquals("Ravi", AcceptSDK.getCardHolderFirstName());
        // The slash-form card replaces the spaced one and is the card actually paid with.
        AcceptSDK.setPaymentCardDetails(card);
        AcceptSDK.addPaymentItem(new PaymentItem(1, "Card payment", new BigDecimal("150.75"), 0f));
        // The part before the separator becomes the last name, and both parts come back in title
        // case.
        assertEquals("Ravi", AcceptSDK.getCardHolderFirstName());
        assertEquals("Kumar", AcceptSDK.getCardHolderLastName());

        Result<PreAuthorisationResult> preauth = new Result<>();
        assertTrue(AcceptSDK.preauthorizePayment(preauth, false));
        assertTrue(await(preauth).apiResult.getDescription(), preauth.apiResult.isSuccess());
        assertEquals(PreAuthResultCodeType.SUCCESS, preauth.value.getPreAuthResultCode());
        assertEquals("00", preauth.value.getIssuerResponseCode());
        assertEquals(20, preauth.value.getIssuerAuthenticationData().length());
        Payment payment = preauth.value.getPayment();
        assertEquals(new BigDecimal("150.75"), payment.getTotalAmount());
        // The SDK remembers the preauthorised payment's transaction ID as the last one, which
        // reverseLastPayment relies on later.
        assertEquals(payment.getTransactionId(), AcceptSDK.getLastTransactionID());

        Result<AcceptTransaction> completion = new Result<>();
        // Completion needs the payment already preauthorised, and the server then reports the
        // transaction as "approved".
        assertTrue(AcceptSDK.postTransactionComplition(completion));
        assertTrue(await(completion).apiResult.isSuccess());
        assertEquals("approved", completion.value.state);

        Result<List<Payment>> list = new Result<>();
        assertTrue(AcceptSDK.getPaymentsList(1, 10, null, null, list));
        assertEquals(1, await(list).value.size());
        assertEquals(payment.getTransactionId(), list.value.get(0).getTransactionId());

        Result<Object> sms = new Result<>();
        assertTrue(AcceptSDK.sendReceiptBySMS(payment.getTransactionId(), "+919812345678", sms));
        assertTrue(await(sms).apiResult.isSuccess());
        Result<Object> mail = new Result<>();
        // The call is still started (it returns true), but an invalid address comes back as
        // EmailError.
        assertTrue(AcceptSDK.sendReceiptByEmail(payment.getTransactionId(), "not-an-address", mail));
        assertEquals(ApiResult.Code.EmailError, await(mail).apiResult.getCode());

        Result<Object> reverse = new Result<>();
        assertTrue(AcceptSDK.reverseLastPayment("customer changed mind", reverse));
        assertTrue(await(reverse).apiResult.isSuccess());
        // The listener's value is the reversed Payment, so it is cast before its status is
        // checked.
        assertEquals(AcceptSDK.Status.REVERSED, ((Payment) reverse.value).getStatus());
    }

    /** A tax rate is taken as written: 11.90 with 19% tax included holds 1.90 of tax. */
    @Test
    public void includedTaxFollowsTheRateAsWritten() {
        // The net amount is 11.90 / 1.19 = 10.00, so the tax is 1.90. The result must also carry a
        // scale of 2, because BigDecimal.equals compares scale as well.
        assertEquals(new BigDecimal("1.90"), TaxUtils.getPaymentItemTax(new BigDecimal("11.90"), 0.19f, true));
    }
}
