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

    private FakeReader reader;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Start.server();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        reader = new FakeReader(10203040L, "1.9.4", "A0000000031010");
    }

    @After
    public void tearDown() {
        reader.stop();
        AcceptSDK.finish();
    }

    /** Logs in and opens vendor 330 (card payments) from the dashboard's purchase tab. */
    static MposActivity open(String user, String password) {
        Activity dashboard = Start.login(user, password);
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
            // what the dashboard opened by itself
        }
        vendorLogo((DashboardActivity) dashboard, 330).performClick();
        Activity purchase = Start.next(dashboard);
        assertTrue(purchase instanceof PurchaseActivity);
        return (MposActivity) Start.next(purchase);
    }

    /** The vendor's logo on the purchase tab, as its list draws the rows. */
    private static View vendorLogo(DashboardActivity dashboard, int vendorId) {
        for (android.support.v4.app.Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (f instanceof in.co.dradatro.app.ui.fragments.PurchaseVendorListFragment) {
                ListView list = ((in.co.dradatro.app.ui.fragments.PurchaseVendorListFragment) f).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    android.view.ViewGroup flow = list.getAdapter().getView(i, null, list).findViewById(R.id.flowContainer);
                    for (int k = 0; k < flow.getChildCount(); k++) {
                        if (String.valueOf(vendorId).equals(((String[]) flow.getChildAt(k).getTag())[0])) {
                            return flow.getChildAt(k);
                        }
                    }
                }
            }
        }
        throw new AssertionError("no logo for vendor " + vendorId);
    }

    /** Runs the main looper, its clock included, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mPOS screen ready to take payments: merchant logged in to the SDK, reader configured. */
    private MposActivity ready() throws Exception {
        reader.pair();
        MposActivity mpos = open("ravi", "ravi@123");
        waitFor(() -> AcceptSDK.isLoggedIn() && reader.restarted()
                && !((TextView) mpos.findViewById(R.id.mpos_serial)).getText().toString().isEmpty());
        return mpos;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static JsonArray mpos(StubServer server, String key) {
        return server.data.getAsJsonObject("mpos").getAsJsonArray(key);
    }

    static JsonObject lastTransaction(StubServer server) {
        JsonArray all = mpos(server, "transactions");
        return all.get(all.size() - 1).getAsJsonObject();
    }

    private JsonObject pay(MposActivity mpos, String amount) {
        int before = mpos(server, "transactions").size();
        type(mpos, R.id.mpos_amount, amount);
        type(mpos, R.id.mpos_mobile, "9898989898");
        type(mpos, R.id.mpos_name, "Asha");
        mpos.findViewById(R.id.mpos_submit).performClick();
        waitFor(() -> mpos(server, "transactions").size() > before);
        return lastTransaction(server);
    }

    @Test
    public void job1_merchantWithoutReaderAppliesForOne() throws Exception {
        MposActivity mpos = open("dist", "dist@123");
        waitFor(() -> shadowOf(mpos).peekNextStartedActivity() != null);
        Activity form = Start.next(mpos);
        assertTrue(form instanceof MposDeviceForm);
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

        JsonObject reader = null;
        for (JsonElement r : mpos(server, "readers")) {
            if (r.getAsJsonObject().get("email").getAsString().equals("sharma@example.com")) {
                reader = r.getAsJsonObject();
            }
        }
        assertNotNull(reader);
        assertTrue(message(latestAlert()).contains(reader.get("serial").getAsString()));
    }

    @Test
    public void job2_openingTheScreenLogsTheMerchantInToTheSdk() throws Exception {
        MposActivity mpos = ready();
        assertEquals(View.VISIBLE, mpos.findViewById(R.id.assign_device).getVisibility());
        assertEquals(FakeReader.NAME, ((TextView) mpos.findViewById(R.id.mpos_serial)).getText().toString());
        assertEquals("INR", AcceptSDK.getCurrency());
    }

    @Test
    public void job4_cardPaymentIsApprovedAndReported() throws Exception {
        MposActivity mpos = ready();
        JsonObject txn = pay(mpos, "150.75");
        waitFor(() -> txn.has("eprsTransactionStatus"));
        assertEquals("Success", txn.get("transactionStatus").getAsString());
        assertEquals("sale", txn.get("eprsTransactionType").getAsString());
        Start.idle();
        assertTrue(message(latestAlert()).contains("successfully processed"));
    }
}
