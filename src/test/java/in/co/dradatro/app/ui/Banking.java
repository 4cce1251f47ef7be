/*
 * Drives the app's banking flows in Robolectric tests and reads the stub server's state to check
 * their effect. open logs in once per Robolectric application and clicks a vendor's logo on the
 * dashboard's second tab. proceed and send then fill the send-money screen reached from that
 * banking screen, while balance, lastTransaction and code read what the server recorded. The
 * static application and dashboard fields carry the login across calls within one test, so open
 * must run before the other journeys.
 */
package in.co.dradatro.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.ui.fragments.BankingVendorListFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/** The banking journeys the tests share: ravi's banking screen, sending money, the server's state. */
final class Banking {

    /**
     * Vendor ids, matched against the first element of the String[] tag on each logo view.
     */
    static final int RBL = 61, ICICI = 62, SPICE = 63, EKO = 331;

    private Banking() {
    }

    /**
     * Compared by identity with the current Robolectric application; each test gets a new
     * application, which forces a fresh login so a dashboard from an earlier test is never reused.
     */
    private static Application application;
    private static Activity dashboard;

    /** Logs in as ravi (once a test), and on the dashboard's banking tab opens the vendor's banking screen. */
    static Activity open(int vendorId) {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            dashboard = Start.login("ravi", "ravi@123");
        }
        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(1).select();
        Start.idle();
        for (Fragment f : ((FragmentActivity) dashboard).getSupportFragmentManager().getFragments()) {
            if (f instanceof BankingVendorListFragment) {
                ListView list = ((BankingVendorListFragment) f).getListView();
                // Rows are built fresh from the adapter with no convertView, so the clicked logo
                // carries the listener the adapter attaches; the first matching row wins.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View logo = logo(list.getAdapter().getView(i, null, list), String.valueOf(vendorId));
                    if (logo != null) {
                        logo.performClick();
                        Activity banking = Start.next(dashboard);
                        Start.idle();
                        return banking;
                    }
                }
            }
        }
        // Reached when no fragment is a BankingVendorListFragment or no row holds a logo tagged
        // with this id.
        throw new AssertionError("no banking vendor " + vendorId);
    }

    /**
     * Depth-first search of the view tree for a view whose tag is a String[] starting with the
     * vendor id; returns null when none matches.
     */
    private static View logo(View view, String vendorId) {
        if (view.getTag() instanceof String[] && vendorId.equals(((String[]) view.getTag())[0])) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View logo = logo(((ViewGroup) view).getChildAt(i), vendorId);
            if (logo != null) return logo;
        }
        return null;
    }

    /** Opens send money, looks up the remitter, picks a beneficiary by name, enters the amount and proceeds. */
    static Activity proceed(Activity banking, String mobile, String beneficiary, String amount) {
        banking.findViewById(R.id.perform_transaction).performClick();
        Activity send = Start.next(banking);
        ((EditText) send.findViewById(R.id.mobile_number)).setText(mobile);
        send.findViewById(R.id.search).performClick();
        Start.idle();
        Spinner beneficiaries = (Spinner) send.findViewById(R.id.spinner_beneficiary);
        // Items are expected as "name - ..."; the loop does not break, so with several matches the
        // last one stays selected, and with none the spinner keeps its default selection.
        for (int i = 0; i < beneficiaries.getCount(); i++) {
            if (beneficiaries.getItemAtPosition(i).toString().startsWith(beneficiary + " - ")) beneficiaries.setSelection(i);
        }
        ((EditText) send.findViewById(R.id.amount)).setText(amount);
        send.findViewById(R.id.proceed).performClick();
        Start.idle();
        return send;
    }

    /** Proceeds and confirms; returns the confirmation's message. */
    static String send(Activity banking, String mobile, String beneficiary, String amount) {
        proceed(banking, mobile, beneficiary, amount);
        // The latest dialog is the confirmation raised by proceed; its message is read before the
        // click, since the click may raise another dialog that would become the latest.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialogMessage();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        return message;
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown; String.valueOf turns a null message into the text
        // "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** ravi's balance in basket 11, as the server holds it. */
    static double balance() {
        for (JsonObject u : Start.server().sessions.values()) {
            // Finds the session whose userId is 101 and reads balance from its basket 11; throws
            // when no session matches.
            if (u.get("userId").getAsInt() == 101) return StubServer.basket(u, 11).get("balance").getAsDouble();
        }
        throw new IllegalStateException("ravi is not logged in");
    }

    static JsonObject lastTransaction() {
        JsonArray txns = Start.server().data.getAsJsonObject("bankingTxn").getAsJsonArray("transactions");
        // The last element of the server's transaction array is the newest; an empty array gives
        // index -1 and throws.
        return txns.get(txns.size() - 1).getAsJsonObject();
    }

    /** The code the server last sent to a mobile number. */
    static String code(String mobile) {
        // Null when no code has been sent to that number.
        return stub.BankingRoutes.sentCodes.get(mobile);
    }
}
