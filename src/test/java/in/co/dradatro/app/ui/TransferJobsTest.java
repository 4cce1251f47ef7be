/*
 * Drives money moves between baskets under Robolectric against the stub server: a retailer's
 * transfer request to its parent, and a distributor's secondary transfer to a chosen retailer,
 * with the history of each. Outcomes are checked on screen and in the stub's JSON, through dash
 * and user from PurchaseJobsTest and StubServer.basket. openSecondary logs in as the distributor
 * and stores the dashboard in secondaryParent, which secondaryTransferToRetailer later reads.
 * chooseRetailer picks a retailer the way the drop-down would, because the popup itself is never
 * clicked.
 */
package in.co.dradatro.app.ui;

import static in.co.dradatro.app.ui.PurchaseJobsTest.dash;
import static in.co.dradatro.app.ui.PurchaseJobsTest.message;
import static in.co.dradatro.app.ui.PurchaseJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.ui.fragments.TransferFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Transfer requests and their history, secondary transfers and their history. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    /** A request to the parent, then the transfers tab lists it. */
    @Test
    public void requestTransferAndSeeItListed() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        ((ViewPager) dashboard.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Item 2 of the view pager is the transfers tab, and idling lets its fragment be created
        // before it is looked up.
        Start.idle();
        TransferFragment transfers = fragment(dashboard, TransferFragment.class);
        transfers.getView().findViewById(R.id.request_transfer).performClick();
        // The request button makes the dashboard start TransferActivity, and open builds it from
        // that intent.
        TransferActivity request = PurchaseJobsTest.open(dashboard, TransferActivity.class);
        ((EditText) request.findViewById(R.id.transfer_amount)).setText("700");
        ((EditText) request.findViewById(R.id.transfer_confirm_amount)).setText("700");
        request.findViewById(R.id.transfer_submit).performClick();
        Start.idle();
        // The answer names the parent, here the distributor above ravi.
        assertEquals("Your request for Rs. 700 was sent to Sharma Distributors",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // The neutral button of the answer dialog closes the request screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertTrue(request.isFinishing());

        // Refresh reloads the list, so that it includes the request just sent.
        transfers.getView().findViewById(R.id.refresh).performClick();
        Start.idle();
        ListView list = transfers.getListView();
        int mine = 0;
        // Counts the stub's transfers for user 101 (ravi); the list must show exactly that many
        // rows.
        for (com.google.gson.JsonElement t : dash().getAsJsonArray("transfers")) {
            if (t.getAsJsonObject().get("userId").getAsInt() == 101) mine++;
        }
        assertEquals(mine, list.getAdapter().getCount());
        TextView amount = list.getAdapter().getView(0, null, list).findViewById(R.id.transfer_item_amount);
        assertTrue(amount.getText().toString().contains("700"));
    }

    /** The confirmation must repeat the amount, which may not be zero; nothing is sent otherwise. */
    @Test
    public void transferAmountRules() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        int requests = dash().getAsJsonArray("transfers").size();
        // Built without any starting intent, straight from its class.
        TransferActivity request = org.robolectric.Robolectric.setupActivity(TransferActivity.class);
        EditText amount = request.findViewById(R.id.transfer_amount);
        EditText confirm = request.findViewById(R.id.transfer_confirm_amount);
        amount.setText("700");
        // An amount of 700 with a confirmation of 70 must set an error on the confirmation.
        confirm.setText("70");
        request.findViewById(R.id.transfer_submit).performClick();
        assertNotNull(confirm.getError());
        // Matching zeros pass the confirmation check but set an error on the amount.
        amount.setText("0");
        confirm.setText("0");
        request.findViewById(R.id.transfer_submit).performClick();
        assertNotNull(amount.getError());
        // the decimal field takes a lone point, which is no amount
        amount.setError(null);
        // The error left by the zero case is cleared first, so the assertion below proves that "."
        // sets a new one.
        amount.setText(".");
        confirm.setText(".");
        request.findViewById(R.id.transfer_submit).performClick();
        assertNotNull(amount.getError());
        // Idling lets any queued request reach the stub before the count is compared.
        Start.idle();
        assertEquals(requests, dash().getAsJsonArray("transfers").size());
    }

    /** The distributor's basket opens the secondary transfer; both balances move. */
    @Test
    public void secondaryTransferToRetailer() {
        SecondaryTransferActivity secondary = openSecondary();
        // Basket 21 is the distributor's and basket 11 is ravi's; both are read again after the
        // transfer.
        JsonObject from = StubServer.basket(user("dist"), 21);
        JsonObject to = StubServer.basket(user("ravi"), 11);
        double fromBefore = from.get("balance").getAsDouble();
        double toBefore = to.get("balance").getAsDouble();

        chooseRetailer(secondary, "Ravi");
        ((EditText) secondary.findViewById(R.id.amount)).setText("500");
        // A valid retailer and amount make the transfer go straight to the stub.
        secondary.findViewById(R.id.submit).performClick();
        Start.idle();

        // The same 500 leaves one basket and reaches the other.
        assertEquals(fromBefore - 500, from.get("balance").getAsDouble(), 0.001);
        assertEquals(toBefore + 500, to.get("balance").getAsDouble(), 0.001);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Rs. 500 transferred to Ravi General Stores"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertTrue(secondary.isFinishing());
        // RESULT_OK tells the dashboard, which started the screen for a result, to update its
        // balance.
        assertEquals(Activity.RESULT_OK, shadowOf(secondary).getResultCode());

        // the dashboard takes the result and shows the new balance
        DashboardActivity dashboard = (DashboardActivity) secondaryParent;
        // Hands the result back to the dashboard against the intent it started for a result.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(secondary).getResultIntent());
        Spinner baskets = dashboard.findViewById(R.id.spinner_basket_name);
        // The first basket entry drawn must end with the new balance, for example 4500.0 after a
        // 5000.0 balance.
        TextView shown = (TextView) baskets.getAdapter().getView(0, null, baskets);
        assertTrue(shown.getText().toString().endsWith(" " + (fromBefore - 500)));
        // and stays, without opening the transfer again
        Start.idle();
        // The result must not make the dashboard start the transfer screen again.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /** No retailer chosen, an empty or a zero amount are refused; a failed transfer closes its dialog. */
    @Test
    public void secondaryTransferRules() {
        SecondaryTransferActivity secondary = openSecondary();
        // Number of secondary entries the stub holds; each refusal below must leave it unchanged.
        int entries = dash().getAsJsonArray("secondary").size();
        ((EditText) secondary.findViewById(R.id.amount)).setText("500");
        // With no retailer chosen, the search field gets the error and nothing is sent.
        secondary.findViewById(R.id.submit).performClick();
        assertNotNull(((AutoCompleteTextView) secondary.findViewById(R.id.retailer_search_text)).getError());

        chooseRetailer(secondary, "Nisha");
        EditText amount = secondary.findViewById(R.id.amount);
        amount.setText("0");
        secondary.findViewById(R.id.submit).performClick();
        assertNotNull(amount.getError());
        amount.setError(null);
        // A ten-digit amount is refused before any request, like zero.
        amount.setText("9999999999");
        secondary.findViewById(R.id.submit).performClick();
        assertNotNull(amount.getError());
        assertEquals(entries, dash().getAsJsonArray("secondary").size());

        // more than the basket holds: the server refuses, the loading dialog goes, the reason shows
        amount.setText(String.valueOf((long) StubServer.basket(user("dist"), 21).get("balance").getAsDouble() + 1));
        // The amount above is the basket balance cut to a whole number plus one, so 1234.5 becomes
        // 1235, just over what the basket holds; only the stub can refuse it.
        secondary.findViewById(R.id.submit).performClick();
        Start.idle();
        // The stub's reason is shown exactly as received, quotes included.
        assertEquals("\"Insufficient Balance\"", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The loading dialog opened for the request must be closed after the refusal.
        assertNoProgress();
        assertEquals(entries, dash().getAsJsonArray("secondary").size());

        // any other refusal (here a negative amount) closes the loading dialog with the failure
        amount.setText("-5");
        // -5 passes the screen's checks, so the refusal comes from the stub.
        secondary.findViewById(R.id.submit).performClick();
        Start.idle();
        // A refusal without the balance reason shows the generic server error.
        assertEquals(secondary.getString(R.string.fatal_server_error), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNoProgress();
        assertEquals(entries, dash().getAsJsonArray("secondary").size());

        // a basket with a parent may not transfer, and the retailer chosen under the other goes
        chooseRetailer(secondary, "Nisha");
        ((Spinner) secondary.findViewById(R.id.spinner_basket_name)).setSelection(1);
        // Basket 1 has a parent; choosing it raises the invalid-basket message and drops the
        // retailer chosen under basket 0.
        Start.idle();
        assertEquals(secondary.getString(R.string.label_invalid_basket_message), message(ShadowAlertDialog.getLatestAlertDialog()));
        AutoCompleteTextView search = secondary.findViewById(R.id.retailer_search_text);
        // The old error is cleared, so that the assertion below shows the submit found no
        // retailer.
        search.setError(null);
        amount.setText("500");
        secondary.findViewById(R.id.submit).performClick();
        Start.idle();
        assertNotNull(search.getError());
        assertEquals(entries, dash().getAsJsonArray("secondary").size());
    }

    /** History for the last 30 days from the menu; a from date after the to date is refused. */
    @Test
    public void secondaryHistory() {
        SecondaryTransferActivity secondary = openSecondary();
        chooseRetailer(secondary, "Ravi");
        ((EditText) secondary.findViewById(R.id.amount)).setText("250");
        secondary.findViewById(R.id.submit).performClick();
        Start.idle();

        // The history menu item starts SecondaryHistoryActivity from the transfer screen.
        shadowOf(secondary).clickMenuItem(R.id.menu_secondary_history);
        SecondaryHistoryActivity history = PurchaseJobsTest.open(secondary, SecondaryHistoryActivity.class);
        Start.idle();
        RecyclerView rows = history.findViewById(R.id.recycler_secondary_history);
        int all = rows.getAdapter().getItemCount();
        assertTrue(all > 0);

        // The filter button shows a DialogFragment tagged "filter_dialog" holding two date
        // pickers.
        history.findViewById(R.id.filter).performClick();
        Start.idle();
        android.support.v4.app.DialogFragment filter = (android.support.v4.app.DialogFragment)
                history.getSupportFragmentManager().findFragmentByTag("filter_dialog");
        DatePicker fromDate = filter.getView().findViewById(R.id.from_date);
        DatePicker toDate = filter.getView().findViewById(R.id.to_date);
        // From is set to the to date, and the to date is then moved a year back, so from lies
        // after to.
        fromDate.updateDate(toDate.getYear(), toDate.getMonth(), toDate.getDayOfMonth());
        toDate.updateDate(toDate.getYear() - 1, toDate.getMonth(), toDate.getDayOfMonth());
        filter.getView().findViewById(R.id.apply).performClick();
        // The bad range gives a toast and the dialog stays added, so it can be corrected.
        assertEquals("From date cannot be greater than to date", ShadowToast.getTextOfLatestToast());
        assertTrue(filter.isAdded());

        // a range of last year holds none of today's transfers
        fromDate.updateDate(toDate.getYear(), 0, 1);
        filter.getView().findViewById(R.id.apply).performClick();
        Start.idle();
        // The filtered list must then be empty.
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------------------------------------

    private static void assertNoProgress() {
        // Every ProgressDialog ever shown must no longer be showing.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.ProgressDialog) org.junit.Assert.assertFalse(d.isShowing());
        }
    }

    /**
     * Set by openSecondary. JUnit gives each test a new instance, so it holds only the current
     * test's dashboard.
     */
    private Activity secondaryParent;

    private SecondaryTransferActivity openSecondary() {
        // Logging in as the distributor leads to a dashboard that starts the secondary transfer
        // screen; open builds it from that intent.
        secondaryParent = Start.login("dist", "dist@123");
        SecondaryTransferActivity secondary = PurchaseJobsTest.open(secondaryParent, SecondaryTransferActivity.class);
        Start.idle();
        return secondary;
    }

    /** Types the name and takes the first suggestion, as the user picks it from the drop-down. */
    private static void chooseRetailer(SecondaryTransferActivity secondary, String name) {
        AutoCompleteTextView search = secondary.findViewById(R.id.retailer_search_text);
        search.setText(name);
        // Waits for exactly one suggestion, so the name must match a single retailer.
        Start.waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        android.widget.ListView dropDown = new android.widget.ListView(secondary);
        // A throwaway ListView holds the suggestions' adapter, standing in as the parent the
        // drop-down would pass to the listener.
        dropDown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // The chosen retailer's details must show the name typed.
        assertTrue(((TextView) secondary.findViewById(R.id.retailer_details)).getText().toString().contains(name));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(DashboardActivity dashboard, Class<T> type) {
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            // Returns the first added fragment of the given type. isInstance is checked before the
            // cast, so the cast always matches, and the method throws when there is no such
            // fragment.
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
