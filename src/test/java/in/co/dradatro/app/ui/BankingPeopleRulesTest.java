/*
 * Tests the validation and error paths of the banking people screens, plus two supporting parts:
 * the request timeout and the bank list cache. Each test logs in afresh in logIn. screen builds a
 * BankingActivity directly for a vendor id, without going through the dashboard tab, then opens
 * the screen behind one of its buttons. Input helpers come from BankingPeopleTest, and the stub
 * server's data and sent codes are read to confirm that refused input never reached the server.
 */
package in.co.dradatro.app.ui;

import static in.co.dradatro.app.ui.BankingPeopleTest.click;
import static in.co.dradatro.app.ui.BankingPeopleTest.data;
import static in.co.dradatro.app.ui.BankingPeopleTest.edit;
import static in.co.dradatro.app.ui.BankingPeopleTest.message;
import static in.co.dradatro.app.ui.BankingPeopleTest.remitter;
import static in.co.dradatro.app.ui.BankingPeopleTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.models.Bank;
import in.co.dradatro.app.models.BankBranch;
import in.co.dradatro.app.models.BankCity;
import in.co.dradatro.app.network.DataRequestBanking;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.services.BankingDataService;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BankingRoutes;

/** The rules and error paths the banking people jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BankingPeopleRulesTest {

    /**
     * Set by logIn before each test and used only as the context of the intent that screen builds.
     */
    private Activity dashboard;

    @Before
    public void logIn() {
        dashboard = Start.login("ravi", "ravi@123");
    }

    private Activity screen(int vendorId, int button) {
        // The vendor travels as the vendorId extra, and the activity is set up through Robolectric
        // rather than started from the dashboard.
        Intent intent = new Intent(dashboard, BankingActivity.class).putExtra("vendorId", vendorId);
        Activity banking = Robolectric.buildActivity(BankingActivity.class, intent).setup().get();
        Start.idle();
        banking.findViewById(button).performClick();
        Activity next = Start.next(banking);
        Start.idle();
        return next;
    }

    @Test
    public void depositorFormRefusesANineDigitMobileAndAOneLetterLastName() {
        Activity add = screen(61, R.id.add_depositor);
        // Captured first so that assertSame can prove the refused form raised no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(add, R.id.first_name, "Anil");
        type(add, R.id.last_name, "K");
        // Nine digits and a one-letter last name: each of the two fields must get an error.
        type(add, R.id.mobile_number, "920000009");
        click(add, "Register");
        Start.idle();

        assertNotNull(((EditText) add.findViewById(R.id.last_name)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.mobile_number)).getError());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // No stored remitter's mobile starts with the typed digits, so nothing was registered on
        // the server.
        for (JsonElement e : data().getAsJsonObject("remitters").getAsJsonArray("RBL")) {
            assertFalse(e.getAsJsonObject().get("mobile").getAsString().startsWith("920000009"));
        }
    }

    @Test
    public void aWrongOtpIsRefusedAndTheOtpDialogStays() {
        Activity add = screen(61, R.id.add_depositor);
        type(add, R.id.first_name, "Anil");
        type(add, R.id.last_name, "Kale");
        type(add, R.id.mobile_number, "9200000099");
        click(add, "Register");
        Start.idle();
        AlertDialog otp = ShadowAlertDialog.getLatestAlertDialog();
        String code = BankingRoutes.sentCodes.get("9200000099");
        // Always enters a code that differs from the sent one: 222222 if the sent code is 111111,
        // otherwise 111111.
        edit(otp).setText(code.equals("111111") ? "222222" : "111111");
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();

        assertEquals("Invalid OTP", message(ShadowAlertDialog.getLatestAlertDialog()));
        // After the refusal the OTP dialog stays open and the screen does not finish.
        assertTrue(otp.isShowing());
        assertFalse(add.isFinishing());
        assertFalse(remitter("RBL", "9200000099").get("verified").getAsBoolean());

        // a resent OTP replaces the first, and confirming it closes the screen
        otp.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertEquals("Otp sent", ShadowToast.getTextOfLatestToast());
        // code still holds the value sent before the resend, so confirming it leaves the remitter
        // unverified; reading sentCodes again afterwards picks up the replacement.
        edit(otp).setText(code);
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertFalse(remitter("RBL", "9200000099").get("verified").getAsBoolean());
        edit(otp).setText(BankingRoutes.sentCodes.get("9200000099"));
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Depositor Successfully added.", message(success));
        // Dismissing the success dialog with its neutral button finishes the add screen.
        success.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertTrue(add.isFinishing());
        assertTrue(remitter("RBL", "9200000099").get("verified").getAsBoolean());
    }

    @Test
    public void beneficiaryFormRefusesAnEmptyIfscOneNotElevenLongAndDifferingAccounts() {
        Activity add = screen(63, R.id.add_beneficiary);
        click(add, "Search by IFSC code");
        // Confirming the IFSC search with nothing typed only shows a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertEquals("Enter valid IFSC Code", ShadowToast.getTextOfLatestToast());

        // A ten-character IFSC and account numbers with two digits swapped both get field errors
        // on Verify account.
        type(add, R.id.bank_ifsc_code, "SBIN000010");
        type(add, R.id.account_number, "30001234568");
        type(add, R.id.confirm_account_number, "30001234586");
        click(add, "Verify account");
        assertNotNull(((EditText) add.findViewById(R.id.bank_ifsc_code)).getError());
        assertNotNull(((EditText) add.findViewById(R.id.confirm_account_number)).getError());

        // The IFSC is still ten characters, so adding fails validation even with every other field
        // filled and the accounts now matching; no dialog appears and the server stores no
        // beneficiary.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(add, R.id.depositor_mobile_number, "9000000003");
        type(add, R.id.first_name, "Ravi");
        type(add, R.id.last_name, "Tiwari");
        type(add, R.id.confirm_account_number, "30001234568");
        type(add, R.id.nick_name, "RaviT");
        type(add, R.id.beneficiary_mobile_number, "9800000009");
        click(add, "Add beneficiary");
        Start.idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(BankingPeopleTest.beneficiary(remitter("SPICE", "9000000003"), "30001234568"));
    }

    @Test
    public void anUnknownDepositorBlocksTheBeneficiary() {
        // Vendor 331, searched with a mobile the server has no remitter for.
        Activity add = screen(331, R.id.add_beneficiary);
        type(add, R.id.depositor_mobile_number, "9333333333");
        click(add, "Search depositor");
        Start.idle();
        assertEquals("Depositor does not exists.", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The depositor name field stays empty after the failed lookup.
        assertEquals("", BankingPeopleTest.text(add, R.id.depositor_name));
    }

    @Test
    public void bankingRequestsWaitSixtySecondsForTheBank() {
        // The listener ignores every callback, since the test only reads the timeout set when the
        // request is built.
        DataRequestBanking<?> request = new DataRequestBanking<>(RequestFactory.enableBanking("{}"),
                new Listener());
        // Volley timeouts are in milliseconds, so 60000 is sixty seconds.
        assertEquals(60000, request.getTimeoutMs());
    }

    private static class Listener implements DataResponse.Listener<Object>, Response.ErrorListener {
        @Override
        public Type responseType() {
            // Maps responses onto DataResponse; no response is delivered in this test.
            return DataResponse.class;
        }

        @Override
        public void onResponse(Object response) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

    @Test
    public void bankListsAreReadBackFromTheCache() {
        // Each service gets the application through a supplier lambda; first writes a bank, then
        // its city, then a branch, with city and branch keyed by their parents.
        BankingDataService first = new BankingDataService(() -> RuntimeEnvironment.getApplication());
        Bank bank = new Bank(2, "Union Bank", "12");
        BankCity city = new BankCity(20, "Nagpur");
        first.addBanks(Collections.singletonList(bank));
        first.addCities(bank, Collections.singletonList(city));
        first.addBranches(bank, city, Arrays.asList(new BankBranch(200, "Sitabuldi", "UBIN0000200")));

        // A second, separate instance reads the data back, so the lists must outlive the instance
        // that wrote them.
        BankingDataService second = new BankingDataService(() -> RuntimeEnvironment.getApplication());
        assertEquals(Collections.singletonList("Union Bank"), second.listAllBankNames());
        // The bank is looked up by name through the second instance, while the city is the object
        // built above; the branch is then found by bank, city and name.
        assertEquals("UBIN0000200", second.getBankBranchByName(second.getBankByName("Union Bank"),
                city, "Sitabuldi").ifscCode);
    }
}
