/*
 * Robolectric tests that drive the mPOS screen the way a merchant does and judge the results
 * mainly by what lands in the stub server's JSON data. setUp takes the server from Start.server(),
 * grants Bluetooth permissions and builds a FakeReader. tearDown stops the reader, finishes the
 * SDK and clears the reader extension's static preferences, so each test starts from scratch. open
 * and toMpos log in, click the vendor 330 logo on the dashboard and build the screen from the
 * intent this produces. waitFor pumps the main looper until a condition holds, and ready() waits
 * for SDK log-in, reader restart and a shown serial. Tests read counts from the live server arrays
 * before acting and then wait for those arrays to grow.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.evlabex.accept.extension.thyron.ThyronPreferences;
import de.evlabex.accept.sdk.AcceptSDK;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.ui.layouts.PaymentFlowSignatureView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import reader.FakeReader;
import stub.StubServer;

/**
 * The mPOS jobs as a merchant runs them: log in, open vendor 330, with the stand-in reader paired,
 * against the stub server (app backend and payment backend).
 */
@RunWith(RobolectricTestRunner.class)
public class MposJobsTest {

    /**
     * Built anew in setUp for every test; cashAtPosWithAnSpm2Reader replaces it with a reader
     * built from different firmware and aid values before calling ready().
     */
    private FakeReader reader;
    /**
     * Held in fields so a test can change them and then build a new reader; setUp always uses the
     * values given here.
     */
    private String firmware = "1.9.4";
    private String aid = "A0000000031010";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server's data is a live JSON tree that tests read and, in one test, edit in place.
        server = Start.server();
        // Granted before any screen opens, because the reader is reached over Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        reader = new FakeReader(10203040L, firmware, aid);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the reader and finishing the SDK after each test keeps one test's session and
        // reader state from reaching the next.
        reader.stop();
        AcceptSDK.finish();
        // the reader extension keeps its preferences (configuration versions) in a static singleton
        ReflectionHelpers.setStaticField(ThyronPreferences.class, "mInstance", null);
    }

    /** Logs in and opens vendor 330 (card payments) from the dashboard's purchase tab. */
    static MposActivity open(String user, String password) {
        // setup() takes the activity through create, start and resume, so the screen's own startup
        // work is already under way when the caller starts waiting.
        return Robolectric.buildActivity(MposActivity.class, toMpos(user, password)).setup().get();
    }

    /** What the purchase screen starts for vendor 330, picked on the dashboard after log-in. */
    static Intent toMpos(String user, String password) {
        Activity dashboard = Start.login(user, password);
        // getNextStartedActivity removes each intent as it reads it, so looping until null empties
        // the queue; Start.next afterwards then sees only what the logo click started.
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
            // what the dashboard opened by itself
        }
        vendorLogo((DashboardActivity) dashboard, 330).performClick();
        Activity purchase = Start.next(dashboard);
        assertTrue(purchase instanceof PurchaseActivity);
        // The purchase screen does not run the mPOS screen itself; its outgoing intent is returned
        // so callers build MposActivity with it, as the session test does with its own controller.
        return shadowOf(purchase).getNextStartedActivity();
    }

    /** The vendor's logo on the purchase tab, as its list draws the rows. */
    private static View vendorLogo(DashboardActivity dashboard, int vendorId) {
        for (android.support.v4.app.Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (f instanceof in.co.dradatro.app.ui.fragments.PurchaseVendorListFragment) {
                ListView list = ((in.co.dradatro.app.ui.fragments.PurchaseVendorListFragment) f).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    // Each row is inflated fresh with a null convertView; its logos sit in
                    // flowContainer, and each carries a String[] tag whose first entry is the
                    // vendor id, compared here as text.
                    android.view.ViewGroup flow = list.getAdapter().getView(i, null, list).findViewById(R.id.flowContainer);
                    for (int k = 0; k < flow.getChildCount(); k++) {
                        if (String.valueOf(vendorId).equals(((String[]) flow.getChildAt(k).getTag())[0])) {
                            return flow.getChildAt(k);
                        }
                    }
                }
            }
        }
        // Reached when no purchase-list fragment is attached or no logo tag matches the id.
        throw new AssertionError("no logo for vendor " + vendorId);
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline counts real time, 120000 ms, not the looper's clock, which idleFor moves
        // forward by itself.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            // Each round moves the looper clock by 10 ms and then sleeps 10 ms of real time, so
            // delayed main-thread work and work on other threads both get to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever was posted while the condition became true, so callers check a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mPOS screen ready to take payments: merchant logged in to the SDK, reader configured and restarted. */
    private MposActivity ready() throws Exception {
        // Paired before the screen opens, as every test here does before opening the screen from
        // the start.
        reader.pair();
        MposActivity mpos = open("ravi", "ravi@123");
        // Ready means three things together: the SDK session is up, the reader has restarted, and
        // the serial field is no longer empty.
        waitFor(() -> AcceptSDK.isLoggedIn() && reader.restarted()
                && !((TextView) mpos.findViewById(R.id.mpos_serial)).getText().toString().isEmpty());
        Start.idle();
        return mpos;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A dialog's button: its listener runs from the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static JsonArray mpos(StubServer server, String key) {
        // Gson hands back the live array, so a reference taken before an action also shows entries
        // added afterwards.
        return server.data.getAsJsonObject("mpos").getAsJsonArray(key);
    }

    static JsonObject lastTransaction(StubServer server) {
        JsonArray all = mpos(server, "transactions");
        // The newest record is the last one; an empty array makes get(-1) throw.
        return all.get(all.size() - 1).getAsJsonObject();
    }

    private JsonObject pay(MposActivity mpos, String amount) {
        // The count is taken before submitting, so the wait below ends only when this payment's
        // own record appears.
        int before = mpos(server, "transactions").size();
        type(mpos, R.id.mpos_amount, amount);
        type(mpos, R.id.mpos_mobile, "9898989898");
        type(mpos, R.id.mpos_name, "Asha");
        mpos.findViewById(R.id.mpos_submit).performClick();
        waitFor(() -> mpos(server, "transactions").size() > before);
        // Returns the live record, so callers can wait for fields such as eprsTransactionStatus
        // that are filled in later.
        return lastTransaction(server);
    }

    @Test
    public void merchantWithoutReaderAppliesForOne() throws Exception {
        reader.pair();
        MposActivity mpos = open("dist", "dist@123");
        // Rather than waiting for the screen to become ready, this merchant's screen is expected
        // to start another activity, the device form.
        waitFor(() -> shadowOf(mpos).peekNextStartedActivity() != null);
        Activity form = Start.next(mpos);
        assertTrue(form instanceof MposDeviceForm);
        // Submitting the empty form first shows that validation stops at the e-mail field.
        form.findViewById(R.id.mpos_form_submit).performClick();
        assertEquals(form.getString(R.string.error_invalid_email), ((EditText) form.findViewById(R.id.email)).getError().toString());

        type(form, R.id.email, "sharma@example.com");
        type(form, R.id.address, "4 Station Road");
        ((android.widget.Spinner) form.findViewById(R.id.spinner_nature_of_business)).setSelection(1);
        ((android.widget.Spinner) form.findViewById(R.id.spinner_years_in_business)).setSelection(2);
        ((android.widget.Spinner) form.findViewById(R.id.spinner_annual_turnover)).setSelection(3);
        ((android.widget.Spinner) form.findViewById(R.id.spinner_swipe_business)).setSelection(4);
        form.findViewById(R.id.device_check).performClick();
        form.findViewById(R.id.mpos_form_submit).performClick();
        Start.idle();

        // This local hides the reader field; it ends up holding the stub's reader record with the
        // entered e-mail, and the last match wins.
        JsonObject reader = null;
        for (JsonElement r : mpos(server, "readers")) {
            if (r.getAsJsonObject().get("email").getAsString().equals("sharma@example.com")) {
                reader = r.getAsJsonObject();
            }
        }
        assertNotNull(reader);
        // The confirmation dialog must name the serial that the stub stored on that record.
        assertTrue(message(latestAlert()).contains(reader.get("serial").getAsString()));

        // the new merchant's mPOS screen logs in to the SDK
        open("dist", "dist@123");
        waitFor(AcceptSDK::isLoggedIn);
    }

    @Test
    public void screenLogsInToTheSdkAndConfiguresTheReader() throws Exception {
        reader.pair();
        MposActivity mpos = open("ravi", "ravi@123");
        // Both the session and its INR currency must be in place before the checks continue.
        waitFor(() -> AcceptSDK.isLoggedIn() && "INR".equals(AcceptSDK.getCurrency()));
        assertEquals(View.VISIBLE, mpos.findViewById(R.id.assign_device).getVisibility());
        waitFor(() -> reader.restarted());
        // After the restart, the serial field shows the reader's name, FakeReader.NAME.
        assertEquals(FakeReader.NAME, ((TextView) mpos.findViewById(R.id.mpos_serial)).getText().toString());
        // At least three files must have reached the reader; their names go into the failure
        // message.
        assertTrue(reader.files().keySet().toString(), reader.files().size() >= 3);

        // from the menu, once the reader is known: its configuration is checked with the backend
        shadowOf(mpos).clickMenuItem(R.id.menu_config_update);
        // Success is judged only by the toast text, which is polled while the looper runs.
        waitFor(() -> "Device Configuration is Updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A card payment, its receipt by SMS and e-mail, and the payment history. */
    @Test
    public void cardPaymentReceiptAndHistory() throws Exception {
        MposActivity mpos = ready();
        // Neither invalid attempt below may add a transaction; this is checked after Start.idle.
        int before = mpos(server, "transactions").size();
        // Zero is rejected on the amount field while the mobile number is valid, so only the
        // amount field shows an error.
        type(mpos, R.id.mpos_amount, "0");
        type(mpos, R.id.mpos_mobile, "9898989898");
        mpos.findViewById(R.id.mpos_submit).performClick();
        assertNotNull(((EditText) mpos.findViewById(R.id.mpos_amount)).getError());
        type(mpos, R.id.mpos_amount, "150.75");
        // Nine digits, one short of ten, are rejected on the mobile field.
        type(mpos, R.id.mpos_mobile, "989898989");
        mpos.findViewById(R.id.mpos_submit).performClick();
        assertNotNull(((EditText) mpos.findViewById(R.id.mpos_mobile)).getError());
        Start.idle();
        assertEquals(before, mpos(server, "transactions").size());

        type(mpos, R.id.mpos_email, "asha@example.com");
        JsonObject txn = pay(mpos, "150.75");
        // The record exists before the payment ends; eprsTransactionStatus is what marks it as
        // finished.
        waitFor(() -> txn.has("eprsTransactionStatus"));
        assertEquals("Success", txn.get("transactionStatus").getAsString());
        assertEquals("sale", txn.get("eprsTransactionType").getAsString());
        assertEquals("150.75", txn.get("mposTotalAmount").getAsString());
        Start.idle();
        AlertDialog success = latestAlert();
        assertTrue(message(success).contains("successfully processed"));

        // OK sends the receipt by SMS, then by e-mail
        JsonArray receipts = server.data.getAsJsonObject("payment").getAsJsonArray("receipts");
        int sent = receipts.size();
        // The neutral button is the success dialog's OK; the SMS receipt then the e-mail receipt
        // are expected, in that order, at positions sent and sent+1.
        click(success, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> receipts.size() == sent + 2);
        // The ten digits typed arrive with a +91 prefix.
        assertEquals("+919898989898", receipts.get(sent).getAsJsonObject().get("phone_number").getAsString());
        assertEquals("asha@example.com", receipts.get(sent + 1).getAsJsonObject().get("email").getAsString());
        waitFor(() -> "Receipt successfully sent".equals(message(latestAlert())));

        // a second payment, other amount, on the same open screen, from south of the equator
        RuntimeEnvironment.getApplication().getSharedPreferences("lastknownlocation", 0).edit()
                .putString("key_user_location", "-33.87-151.21").commit();
        JsonObject second = pay(mpos, "42.50");
        waitFor(() -> second.has("eprsTransactionStatus"));
        assertEquals("Success", second.get("transactionStatus").getAsString());
        assertEquals("42.50", second.get("mposTotalAmount").getAsString());

        // the history lists the payment
        shadowOf(mpos).clickMenuItem(R.id.menu_transactions);
        Activity history = Start.next(mpos);
        assertTrue(history instanceof MposHistoryActivity);
        history.findViewById(R.id.refresh).performClick();
        ListView list = history.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        // Row 0, the adapter's first entry, is checked once the refresh has filled the list.
        TextView card = list.getAdapter().getView(0, null, list).findViewById(R.id.mpos_transaction_type);
        assertEquals("Transaction Type: CARD", card.getText().toString());
    }

    @Test
    public void signatureIsTakenAndSentWithThePayment() throws Exception {
        MposActivity mpos = ready();
        // Changing the reader's card makes the next payment ask for a signature.
        reader.card = FakeReader.Card.CHIP_SIGNATURE;
        JsonArray payments = server.data.getAsJsonObject("payment").getAsJsonArray("payments");
        int before = payments.size();
        pay(mpos, "80");
        // The signature instructions dialog comes first; its positive button brings up the pad.
        waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && mpos.getString(R.string.label_signature_instructions).equals(message(latestAlert())));
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        PaymentFlowSignatureView pad = mpos.findViewById(R.id.signature);
        assertEquals(View.VISIBLE, mpos.findViewById(R.id.signature_section).getVisibility());
        mpos.findViewById(R.id.confirm_signature).performClick();
        // Confirming an empty pad must be refused with the nothing-drawn message.
        assertEquals(mpos.getString(R.string.label_signature_nothing_drawn), message(latestAlert()));

        long t = SystemClock.uptimeMillis();
        // A single stroke made of down, move and up events at rising times, so the pad holds
        // something drawn.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        mpos.findViewById(R.id.confirm_signature).performClick();
        // The wait accepts either outcome: the payment was already sent with a signature object,
        // or a confirmation dialog is asking first.
        waitFor(() -> payments.size() > before && payments.get(before).getAsJsonObject().get("signature").isJsonObject()
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && latestAlert() != null && latestAlert().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && mpos.getString(R.string.label_signature_confirm).equals(message(latestAlert())));
        // The confirmation is accepted by hand only when no payment has arrived yet.
        if (payments.size() == before) {
            click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        }
        waitFor(() -> lastTransaction(server).has("eprsTransactionStatus"));
        assertEquals("Success", lastTransaction(server).get("transactionStatus").getAsString());
        // The signature stored with the payment is referenced by a URL ending in .png.
        assertTrue(payments.get(before).getAsJsonObject().get("signature").getAsJsonObject().get("url").getAsString().endsWith(".png"));
    }

    @Test
    public void cashAtPosWithAnSpm2Reader() throws Exception {
        // The fields are changed and the reader rebuilt before ready(), which pairs whichever
        // reader the field holds at that point.
        firmware = "2.1.0";
        aid = "A0000005241010";
        reader = new FakeReader(10203040L, firmware, aid);
        MposActivity mpos = ready();
        JsonArray payments = server.data.getAsJsonObject("payment").getAsJsonArray("payments");
        int before = mpos(server, "transactions").size();
        type(mpos, R.id.mpos_amount, "500");
        type(mpos, R.id.mpos_mobile, "9898989898");
        // The cash button opens a dialog, and choosing rupay in it starts the payment.
        mpos.findViewById(R.id.mpos_cash).performClick();
        latestAlert().findViewById(R.id.rupay).performClick();
        waitFor(() -> mpos(server, "transactions").size() > before && lastTransaction(server).has("eprsTransactionStatus"));
        JsonObject txn = lastTransaction(server);
        assertEquals("cash", txn.get("eprsTransactionType").getAsString());
        assertEquals("Success", txn.get("transactionStatus").getAsString());
        JsonObject cash = payments.get(payments.size() - 1).getAsJsonObject();
        // The 500 entered appears in the cashback item as 50000, one hundred times the value on
        // the screen.
        assertEquals("50000", cash.getAsJsonObject("cashback_item").get("amount").getAsString());
    }

    @Test
    public void terminatedPaymentEndsInFailureAndIsReported() throws Exception {
        MposActivity mpos = ready();
        // With the TERMINATE card the reader ends the payment, so a dialog titled as failed must
        // appear.
        reader.card = FakeReader.Card.TERMINATE;
        JsonObject txn = pay(mpos, "99");
        waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && mpos.getString(R.string.label_failed).equals(shadowOf(latestAlert()).getTitle().toString()));
        // The failure is reported only after the neutral button is pressed; the record then
        // carries 590 and Failed.
        click(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> txn.has("eprsTransactionStatus"));
        assertEquals("590", txn.get("eprsTransactionStatus").getAsString());
        assertEquals("Failed", txn.get("transactionStatus").getAsString());
        Start.idle();
        assertTrue(message(latestAlert()).contains("has failed"));
    }

    /** A payment over the merchant's per-payment limit (seed) is declined online, shown and reported as failed. */
    @Test
    public void onlineDeclineEndsInFailureAndIsReported() throws Exception {
        MposActivity mpos = ready();
        JsonObject txn = pay(mpos, "250000");
        waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && mpos.getString(R.string.label_failed).equals(shadowOf(latestAlert()).getTitle().toString()));
        // The failure dialog's message must carry the decline reason.
        assertTrue(message(latestAlert()).contains("Card rejected"));
        click(latestAlert(), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> txn.has("eprsTransactionStatus"));
        assertEquals("590", txn.get("eprsTransactionStatus").getAsString());
        assertEquals("Failed", txn.get("transactionStatus").getAsString());
        // The remark starts with the failure name, and more text may follow it.
        assertTrue(txn.get("remark").getAsString().startsWith("ONLINE_PROCESSING_FAILED"));
        // the issuer's refusal went back to the reader (its go-online answer)
        waitFor(() -> reader.received().contains("46"));
    }

    @Test
    public void moreScreenLinksAndReferral() throws Exception {
        reader.pair();
        MposActivity mpos = open("ravi", "ravi@123");
        waitFor(AcceptSDK::isLoggedIn);
        shadowOf(mpos).clickMenuItem(R.id.menu_more);
        Activity more = Start.next(mpos);
        Start.idle();
        // The More screen shows the merchant's e-mail and the reader serial, which is the 10203040
        // passed to FakeReader in setUp.
        assertEquals("ravi.mpos@example.com", ((TextView) more.findViewById(R.id.email)).getText().toString());
        assertEquals("10203040", ((TextView) more.findViewById(R.id.serial)).getText().toString());

        more.findViewById(R.id.mpos_vdo_link).performClick();
        // Each link first asks for a language; English is picked from the radio buttons by
        // matching their text.
        chooseEnglish();
        Activity player = Start.next(more);
        assertTrue(player instanceof YouTubePlayerActivity);
        Intent video = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The player hands off to a view intent whose URL ends in v= followed by the link id it
        // was started with.
        assertTrue(video.getDataString().endsWith("v=" + player.getIntent().getStringExtra("linkId")));
        more.findViewById(R.id.mpos_pdf_link).performClick();
        chooseEnglish();
        assertTrue(shadowOf(more).getNextStartedActivity().getDataString().endsWith(".pdf"));

        shadowOf(mpos).clickMenuItem(R.id.menu_refer_friend);
        AlertDialog refer = latestAlert();
        // The refer dialog's fields are found by their position in the view tree: the first is the
        // name, the second the number.
        EditText name = findEditText(refer.getWindow().getDecorView(), 0);
        EditText number = findEditText(refer.getWindow().getDecorView(), 1);
        name.setText("Mohan");
        // Five digits give a field error; the ten-digit number entered next goes through.
        number.setText("98765");
        refer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(number.getError());
        number.setText("9876501234");
        refer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        // The newest referral record must hold the number entered.
        JsonObject referral = mpos(server, "referrals").get(mpos(server, "referrals").size() - 1).getAsJsonObject();
        assertEquals("9876501234", referral.get("refMobileNo").getAsString());
        assertTrue(message(latestAlert()).startsWith("Thank you for referring a friend"));
    }

    /** Back on the screen after another one, a session the SDK ends logs the merchant out of it. */
    @Test
    public void sessionEndAfterReturningToTheScreenLogsOutOfTheSdk() throws Exception {
        reader.pair();
        org.robolectric.android.controller.ActivityController<MposActivity> screen =
                Robolectric.buildActivity(MposActivity.class, toMpos("ravi", "ravi@123")).setup();
        waitFor(AcceptSDK::isLoggedIn);
        // A full pause-to-resume cycle brings the screen back as if returning from another one,
        // before the broadcast is sent.
        screen.pause().stop().restart().start().resume();

        // session_terminated goes out on the local broadcast manager, and idling the looper
        // delivers it.
        android.support.v4.content.LocalBroadcastManager.getInstance(screen.get())
                .sendBroadcast(new Intent("session_terminated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!AcceptSDK.isLoggedIn());
    }

    /** Reader details the payment SDK can't log in with end in a failure dialog, and no log-in. */
    @Test
    public void readerDetailsThatCannotLogInEndInAFailureDialog() throws Exception {
        reader.pair();
        // The first reader record is edited in place in the live stub data, and finally puts its
        // password back whatever the outcome.
        JsonObject ravi = mpos(server, "readers").get(0).getAsJsonObject();
        String password = ravi.get("password").getAsString();
        try {
            // An empty password and a wrong one each lead to their own failure dialog, and each is
            // waited for by its exact text.
            ravi.addProperty("password", "");
            open("ravi", "ravi@123");
            waitFor(() -> shown("Incorrect Configuration! Please call EPRS support."));

            ravi.addProperty("password", "wrong");
            open("ravi", "ravi@123");
            waitFor(() -> shown("Something went wrong. Please try again later."));
            assertTrue(!AcceptSDK.isLoggedIn());
        } finally {
            ravi.addProperty("password", password);
        }
    }

    /**
     * Searches every dialog shown so far, not only the latest, and counts one only if it is still
     * showing with exactly this message.
     */
    private static boolean shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && text.equals(message.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static void chooseEnglish() {
        AlertDialog languages = latestAlert();
        android.widget.RadioButton english = findRadio(languages.getWindow().getDecorView(), "English");
        english.performClick();
    }

    private static android.widget.RadioButton findRadio(View view, String text) {
        // A depth-first search that returns the first radio button whose label matches exactly, or
        // null if there is none.
        if (view instanceof android.widget.RadioButton && text.equals(((TextView) view).getText().toString())) {
            return (android.widget.RadioButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.RadioButton found = findRadio(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * EditTexts are collected in depth-first child order, so the index follows layout order; an
     * index too large throws.
     */
    private static EditText findEditText(View view, int index) {
        java.util.List<EditText> all = new java.util.ArrayList<>();
        collect(view, all);
        return all.get(index);
    }

    private static void collect(View view, java.util.List<EditText> into) {
        // The children of an EditText are not searched.
        if (view instanceof EditText) {
            into.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
