/*
 * Tests the transaction history screen reached from vendors 61, 63 and 331: the 15-day filter
 * limit, the row status button that refunds or re-queries, recovery after a failed load, and an
 * OTP-confirmed refund. Each test sends money through Banking, takes the new transaction's
 * reference from the stub server, then builds the history activity from the intent the banking
 * screen started. Rows are found by matching eprsRefNumber, and outcomes are checked on both the
 * adapter items and the server's stored state. The shown controller is kept so leave can tear the
 * activity down after each test.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.models.BankingTransactionRbl;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** RBL, SPICE and EKO histories (BankingTransactionHistoryRbl): date span, refund and re-query rows. */
@RunWith(RobolectricTestRunner.class)
public class BankingHistoryRblTest {

    /**
     * Null until history runs in a test, so leave only tears down an activity that was actually
     * built.
     */
    private ActivityController<BankingTransactionHistoryRbl> shown;

    private Activity history(Activity banking) {
        banking.findViewById(R.id.transaction_history).performClick();
        // Built by Robolectric from the intent captured with getNextStartedActivity rather than
        // through Start.next, so this test holds the controller and drives the lifecycle itself.
        shown = Robolectric.buildActivity(BankingTransactionHistoryRbl.class, shadowOf(banking).getNextStartedActivity()).setup();
        Start.idle();
        return shown.get();
    }

    /** The user leaves the history: its fragment is the app's one instance, reused by the next history. */
    @After
    public void leave() {
        // Runs pause, stop and destroy in the normal lifecycle order; without it the next test's
        // history would find the fragment still tied to this activity.
        if (shown != null) shown.pause().stop().destroy();
    }

    /** The row of the transaction with this reference; null if not listed. */
    private static View row(Activity history, String ref) {
        ListView list = (ListView) history.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A null adapter, as after a failed load, makes this return null instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The row view is built fresh, so clicks on it go to the listeners the adapter
            // attaches.
            if (ref.equals(((BankingTransactionRbl) adapter.getItem(i)).eprsRefNumber)) return adapter.getView(i, null, list);
        }
        return null;
    }

    private static String status(String ref) {
        // Reads the server's stored state field for the transaction with this ref; null when the
        // ref is absent.
        for (com.google.gson.JsonElement e : Start.server().data.getAsJsonObject("bankingTxn").getAsJsonArray("transactions")) {
            if (e.getAsJsonObject().get("ref").getAsString().equals(ref)) return e.getAsJsonObject().get("state").getAsString();
        }
        return null;
    }

    /** Filters the history from daysBack days ago to today. */
    private static void filter(Activity history, int daysBack) {
        history.findViewById(R.id.filter).performClick();
        Start.idle();
        // Start.idle lets the fragment transaction that shows the dialog complete before it is
        // looked up by its tag.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) history).getSupportFragmentManager().findFragmentByTag("filter_dialog");
        // from is today minus daysBack days, e.g. daysBack 20 gives a date 20 days ago; only the
        // from picker is set, so the to date stays at the dialog's default.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -daysBack);
        ((DatePicker) dialog.getView().findViewById(R.id.from_date)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH),
                from.get(Calendar.DAY_OF_MONTH));
        dialog.getView().findViewById(R.id.apply).performClick();
        Start.idle();
    }

    @Test
    public void historyOfFifteenDaysAtMost() {
        Activity banking = Banking.open(Banking.SPICE);
        Banking.send(banking, "9000000003", "Mohan Lal", "300");
        String ref = Banking.lastTransaction().get("ref").getAsString();
        Activity history = history(banking);
        assertTrue(row(history, ref) != null);

        // A 20-day span is refused with a toast, while 15 days is accepted and the row is still
        // listed.
        filter(history, 20);
        assertEquals("Please select maximum range of 15 Days from today", ShadowToast.getTextOfLatestToast());
        filter(history, 15);
        assertTrue(row(history, ref) != null);
    }

    @Test
    public void refundRowAndReQuery() {
        Activity banking = Banking.open(Banking.RBL);
        // Read before either send, so the final check measures the net change over both
        // transactions and the refund.
        double before = Banking.balance();
        Banking.send(banking, "9000000001", "Arun Verma", "400");
        String failed = Banking.lastTransaction().get("ref").getAsString();
        Banking.send(banking, "9000000001", "Farah Khan", "600");
        String pending = Banking.lastTransaction().get("ref").getAsString();
        Activity history = history(banking);

        // The failed transaction's status button refunds it on the server; the balance check then
        // compares against the fixed net change the test expects after both sends and that refund.
        row(history, failed).findViewById(R.id.history_item_status_button).performClick();
        Start.idle();
        assertEquals("REFUNDED", status(failed));
        assertEquals(before - 611.80, Banking.balance(), 0.001);

        row(history, pending).findViewById(R.id.history_item_status_button).performClick();
        Start.idle();
        assertEquals("SUCCESS", status(pending));
        // After the re-query, the adapter item's status is "0", matching the server's SUCCESS
        // state.
        assertEquals("0", ((BankingTransactionRbl) itemOf(history, pending)).status);
    }

    /**
     * Returns the adapter item rather than a row view, so the test sees the model object the list
     * shows after the re-query or refund.
     */
    private static Object itemOf(Activity history, String ref) {
        ListAdapter adapter = ((ListView) history.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (ref.equals(((BankingTransactionRbl) adapter.getItem(i)).eprsRefNumber)) return adapter.getItem(i);
        }
        return null;
    }

    /** A load that fails (server unreachable) leaves Refresh working. */
    @Test
    public void refreshAfterFailedLoad() {
        Activity banking = Banking.open(Banking.RBL);
        Banking.send(banking, "9000000001", "Lata Singh", "100");
        String ref = Banking.lastTransaction().get("ref").getAsString();
        // The server address property is saved and restored in finally, so only the first load
        // sees the unreachable server and everything after it uses the restored one.
        String server = System.getProperty("dradatro.server");
        System.setProperty("dradatro.server", "http://127.0.0.1:1");
        Activity history;
        try {
            history = history(banking);
        } finally {
            System.setProperty("dradatro.server", server);
        }
        // The failed load lists nothing; Refresh then reloads from the restored server and the row
        // appears.
        assertEquals(null, row(history, ref));
        history.findViewById(R.id.refresh).performClick();
        Start.idle();
        assertTrue(row(history, ref) != null);
    }

    @Test
    public void ekoOtpRefund() {
        Activity banking = Banking.open(Banking.EKO);
        double before = Banking.balance();
        Banking.send(banking, "9000000004", "Irfan Ali", "250");
        JsonObject t = Banking.lastTransaction();
        String ref = t.get("ref").getAsString();
        Activity history = history(banking);

        // For vendor 331 the status button opens an OTP dialog whose view is an EditText; entering
        // the code the server last sent to the remitter and confirming refunds the transaction.
        row(history, ref).findViewById(R.id.history_item_status_button).performClick();
        Start.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(Banking.code("9000000004"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertEquals("REFUNDED", status(ref));
        // The refund restores the balance exactly, so it equals the reading taken before the send.
        assertEquals(before, Banking.balance(), 0.001);
        assertEquals("Refunded", ((BankingTransactionRbl) itemOf(history, ref)).txnStatus);
    }
}
