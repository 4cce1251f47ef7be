/*
 * Tests the remitter and beneficiary screens end to end, with the stub server as backend. It
 * covers enabling banking for a user without it, registering and verifying remitters with an OTP,
 * and looking up depositors. It also covers choosing bank, city and branch or searching by IFSC,
 * verifying an account, and adding and deleting beneficiaries. banking opens a vendor's screen
 * from the dashboard, open follows one of its buttons, and the static helpers type, click, edit
 * and message act on visible views and dialogs; BankingPeopleRulesTest reuses them. Each check
 * then reads the stub server's JSON data, so what the UI reports is compared with what the server
 * stored.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.ui.support.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BankingRoutes;

/**
 * The banking screens' remitter and beneficiary jobs, for each bank, from the dashboard against
 * the stub server. Banking vendors of the seed: 61 RBL, 62 ICICI, 63 SPICE, 331 EKO, all on
 * ravi's basket; none is on dist's, so banking is not enabled for dist.
 */
@RunWith(RobolectricTestRunner.class)
public class BankingPeopleTest {

    /**
     * Vendor ids, matched against the first element of each dashboard button's String[] tag.
     */
    private static final int RBL = 61, ICICI = 62, SPICE = 63, EKO = 331;

    /**
     * Null until a test logs in; banking logs in as the default user only when no login has
     * happened yet, so a test can log in as another user first.
     */
    private Activity dashboard;

    @Test
    public void enablesBankingAndShowsTheServersAnswer() {
        dashboard = Start.login("dist", "dist@123");
        Activity banking = banking(RBL);
        // This user has no banking vendor, so the screen shows its disabled section.
        assertEquals(View.VISIBLE, banking.findViewById(R.id.banking_disabled_section).getVisibility());

        banking.findViewById(R.id.enable_banking).performClick();
        Start.idle();

        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("enable banking for Sharma Distribution"));
        // The newest entry in the server's bankingRequests array is the request just made, and it
        // must carry basketId 21.
        JsonObject request = last(data().getAsJsonArray("bankingRequests"));
        assertEquals(21, request.get("basketId").getAsInt());
    }

    @Test
    public void addsARemitterWithItsCodeForEachBank() {
        int[] vendors = {RBL, SPICE, EKO, ICICI};
        String[] banks = {"RBL", "SPICE", "EKO", "ICICI"};
        for (int k = 0; k < vendors.length; k++) {
            // Mobiles end in the loop index, e.g. 9200000010 for k 0 and 9200000013 for k 3, so
            // each bank gets a distinct remitter.
            String mobile = "920000001" + k;
            Activity add = open(banking(vendors[k]), R.id.add_depositor);
            type(add, R.id.first_name, "Anil");
            type(add, R.id.last_name, "Kale");
            type(add, R.id.mobile_number, mobile);
            click(add, "Register");

            // No idle after Register, because enterCode idles first so the OTP dialog is showing
            // before its text is set.
            enterCode(mobile);

            assertTrue(banks[k], remitter(banks[k], mobile).get("verified").getAsBoolean());
        }
    }

    @Test
    public void verifiesARemitterWhoNeverConfirmed() {
        Activity rbl = open(banking(RBL), R.id.non_verified_remitter);
        type(rbl, R.id.mobile_number, "9000000002");
        click(rbl, "Verify remitter");
        // For vendor 61 the code sent on Verify remitter is entered directly.
        enterCode("9000000002");
        assertTrue(remitter("RBL", "9000000002").get("verified").getAsBoolean());

        Activity eko = open(banking(EKO), R.id.non_verified_remitter);
        type(eko, R.id.mobile_number, "9000000005");
        click(eko, "Verify remitter");
        Start.idle();
        // For vendor 331 the OTP is first resent with the neutral button, and the code read
        // afterwards is the resent one.
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        otp.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle();
        edit(otp).setText(BankingRoutes.sentCodes.get("9000000005"));
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertTrue(remitter("EKO", "9000000005").get("verified").getAsBoolean());
    }

    @Test
    public void looksUpTheDepositorByMobileForEachBank() {
        int[] vendors = {RBL, SPICE, EKO, ICICI};
        // Entries at the same index belong together: the vendor, a seeded depositor mobile and the
        // name the search must show.
        String[] mobiles = {"9000000001", "9000000003", "9000000004", "9000000006"};
        String[] names = {"Asha Patil", "Kiran Shah", "Sunil Jain", "Ramesh Kumar"};
        for (int k = 0; k < vendors.length; k++) {
            Activity add = open(banking(vendors[k]), R.id.add_beneficiary);
            searchDepositor(add, mobiles[k]);
            assertEquals(names[k], text(add, R.id.depositor_name));
        }
    }

    @Test
    public void picksBankCityBranchAndSearchesByIfsc() {
        Activity add = open(banking(RBL), R.id.add_beneficiary);
        Spinner banks = (Spinner) add.findViewById(R.id.bank_name);
        // Selecting position 2 in the bank spinner sets the city and branch spinners and fills the
        // IFSC field from the selected branch.
        banks.setSelection(2);
        Start.idle();
        assertEquals("Union Bank", banks.getSelectedItem());
        assertEquals("Aurangabad", ((Spinner) add.findViewById(R.id.branch_city)).getSelectedItem());
        assertEquals("Cidco", ((Spinner) add.findViewById(R.id.branch_name)).getSelectedItem());
        assertEquals("UBIN0000210", text(add, R.id.bank_ifsc_code));

        // A code typed in lower case is matched and shown in upper case, and all three spinners
        // follow the found branch.
        searchIfsc(add, "sbin0000110");
        assertEquals("State Bank", banks.getSelectedItem());
        assertEquals("Mumbai", ((Spinner) add.findViewById(R.id.branch_city)).getSelectedItem());
        assertEquals("Fort", ((Spinner) add.findViewById(R.id.branch_name)).getSelectedItem());
        assertEquals("SBIN0000110", text(add, R.id.bank_ifsc_code));
    }

    @Test
    public void verifiesTheAccountAndTakesTheHoldersName() {
        Activity add = open(banking(RBL), R.id.add_beneficiary);
        type(add, R.id.bank_ifsc_code, "SBIN0000101");
        type(add, R.id.account_number, "30001234567");
        type(add, R.id.confirm_account_number, "30001234567");
        click(add, "Verify account");
        Start.idle();
        // The holder's name returned by the verification fills the nick name field.
        assertEquals("PriyaDeshmukh", text(add, R.id.nick_name));
    }

    @Test
    public void addsABeneficiaryForEachBank() {
        int[] vendors = {RBL, SPICE, EKO, ICICI};
        String[] banks = {"RBL", "SPICE", "EKO", "ICICI"};
        String[] mobiles = {"9000000001", "9000000003", "9000000004", "9000000006"};
        for (int k = 0; k < vendors.length; k++) {
            // Account numbers end in k, e.g. 50000000000 for k 0, so each bank stores a distinct
            // beneficiary.
            String account = "5000000000" + k;
            Activity add = open(banking(vendors[k]), R.id.add_beneficiary);
            searchDepositor(add, mobiles[k]);
            searchIfsc(add, "UBIN0000201");
            type(add, R.id.first_name, "Ravi");
            type(add, R.id.last_name, "Tiwari");
            type(add, R.id.account_number, account);
            type(add, R.id.confirm_account_number, account);
            type(add, R.id.nick_name, "RaviT" + k);
            type(add, R.id.beneficiary_mobile_number, "980000000" + k);
            click(add, "Add beneficiary");
            Start.idle();
            // Only vendors 61 and 62 ask for an OTP after Add beneficiary; the others add without
            // one.
            if (vendors[k] == RBL || vendors[k] == ICICI) {
                enterCode(mobiles[k]);
            }

            JsonObject added = beneficiary(remitter(banks[k], mobiles[k]), account);
            assertNotNull(banks[k], added);
            // The stored beneficiary must not be marked inactive; a missing active field also
            // passes.
            assertFalse(banks[k], added.has("active") && !added.get("active").getAsBoolean());
        }
    }

    @Test
    public void deletesABeneficiaryFoundByTheRemittersMobile() {
        Activity rbl = open(banking(RBL), R.id.delete_beneficiary);
        type(rbl, R.id.mobile_number, "9000000001");
        click(rbl, "Search");
        Start.idle();
        assertEquals("Asha Patil", text(rbl, R.id.beneficiary_name));
        // For vendor 61 deletion asks for the remitter's OTP; for vendor 63 it deletes at once and
        // reports with a toast.
        deleteRow(rbl, "12345678901");
        enterCode("9000000001");
        assertNull(beneficiary(remitter("RBL", "9000000001"), "12345678901"));

        Activity spice = open(banking(SPICE), R.id.delete_beneficiary);
        type(spice, R.id.mobile_number, "9000000003");
        click(spice, "Search");
        Start.idle();
        deleteRow(spice, "30001234567");
        assertNull(beneficiary(remitter("SPICE", "9000000003"), "30001234567"));
        assertEquals("Beneficary Successfully deleted.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------

    /** The banking screen of a vendor, opened by its button on the dashboard's banking tab. */
    private Activity banking(int vendorId) {
        if (dashboard == null) {
            dashboard = Start.login("ravi", "ravi@123");
        }
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        Start.idle();
        // The vendor list lives in the fragment at page 1 of the pager adapter, and only its first
        // row is searched for the button.
        ListView vendors = (ListView) ((ViewPagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(android.R.id.list);
        View row = vendors.getAdapter().getView(0, null, vendors);
        vendorButton(row, Integer.toString(vendorId)).performClick();
        Activity banking = Start.next(dashboard);
        Start.idle();
        return banking;
    }

    private static View vendorButton(View view, String vendorId) {
        // Only ImageButtons qualify; the search is depth-first, the first match wins, and it
        // returns null when no button on the row matches.
        if (view instanceof ImageButton && view.getTag() instanceof String[]
                && vendorId.equals(((String[]) view.getTag())[0])) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = vendorButton(((ViewGroup) view).getChildAt(i), vendorId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        Activity next = Start.next(from);
        Start.idle();
        return next;
    }

    private static void searchDepositor(Activity add, String mobile) {
        type(add, R.id.depositor_mobile_number, mobile);
        click(add, "Search depositor");
        Start.idle();
    }

    private static void searchIfsc(Activity add, String ifsc) {
        click(add, "Search by IFSC code");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        edit(dialog).setText(ifsc);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
    }

    /** Enters the code last sent to mobile in the latest dialog and submits it. */
    private static void enterCode(String mobile) {
        // Idles first so a dialog raised by the preceding click is showing before it is read.
        Start.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        edit(dialog).setText(BankingRoutes.sentCodes.get(mobile));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
    }

    private static void deleteRow(Activity delete, String account) {
        ListView list = (ListView) delete.findViewById(R.id.beneficiary_details);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Rows are matched by the account shown in their history_item_product_name view, and
            // the first match's status button is clicked.
            if (account.equals(((TextView) row.findViewById(R.id.history_item_product_name)).getText().toString())) {
                ((ImageButton) row.findViewById(R.id.history_item_status_button)).performClick();
                Start.idle();
                return;
            }
        }
        throw new AssertionError("no row for " + account);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button showing this text, as a user would. */
    static void click(Activity activity, String label) {
        // Searches the whole window from the decor view for a visible Button whose label matches,
        // ignoring case.
        Button button = find(activity.getWindow().getDecorView(), Button.class, label);
        assertNotNull(label, button);
        button.performClick();
    }

    static EditText edit(Dialog dialog) {
        // Returns the first visible EditText in the dialog, with no label check.
        return find(dialog.getWindow().getDecorView(), EditText.class, null);
    }

    static String message(AlertDialog dialog) {
        // Reads the framework's message view, so it works for any AlertDialog that sets a message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static <V extends View> V find(View view, Class<V> type, String label) {
        // isShown skips views that are hidden or under a hidden parent, so a same-labelled button
        // in a hidden section is never clicked; a null label matches any visible view of the type,
        // and a label is compared through a TextView cast.
        if (type.isInstance(view) && view.isShown()
                && (label == null || label.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The banking object of the stub server's data, whose arrays remitter and beneficiary search.
     */
    static JsonObject data() {
        return Start.server().data.getAsJsonObject("banking");
    }

    static JsonObject remitter(String bank, String mobile) {
        for (JsonElement e : data().getAsJsonObject("remitters").getAsJsonArray(bank)) {
            if (e.getAsJsonObject().get("mobile").getAsString().equals(mobile)) {
                return e.getAsJsonObject();
            }
        }
        // Fails the test when the remitter is absent, whereas beneficiary returns null so a
        // deletion can be checked with assertNull.
        throw new AssertionError("no " + bank + " remitter " + mobile);
    }

    static JsonObject beneficiary(JsonObject remitter, String account) {
        for (JsonElement e : remitter.getAsJsonArray("beneficiaries")) {
            if (e.getAsJsonObject().get("account").getAsString().equals(account)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject last(com.google.gson.JsonArray array) {
        // The newest element; an empty array gives index -1 and throws.
        return array.get(array.size() - 1).getAsJsonObject();
    }
}
