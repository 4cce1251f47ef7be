package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BankingTransactionTest {

    /** Logs in as ravi and opens the banking screen of a vendor as the banking tab does. */
    static Activity banking(int vendorId) {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);
        Activity dashboard = Start.login("ravi", "ravi@123");
        Intent intent = new Intent(dashboard, BankingActivity.class);
        intent.putExtra("vendorId", vendorId);
        Activity banking = Robolectric.buildActivity(BankingActivity.class, intent).setup().get();
        Start.idle();
        return banking;
    }

    static double balance() {
        StubServer s = Start.server();
        for (JsonObject u : s.sessions.values()) {
            if (u.get("userId").getAsInt() == 101) return StubServer.basket(u, 11).get("balance").getAsDouble();
        }
        throw new IllegalStateException();
    }

    static JsonObject lastTransaction() {
        JsonArray txns = Start.server().data.getAsJsonObject("bankingTxn").getAsJsonArray("transactions");
        return txns.get(txns.size() - 1).getAsJsonObject();
    }

    static String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Sends money through the send-money screen; returns the confirm dialog's message. */
    static String send(Activity banking, String mobile, int beneficiary, String amount) {
        banking.findViewById(R.id.perform_transaction).performClick();
        Activity send = Start.next(banking);
        ((EditText) send.findViewById(R.id.mobile_number)).setText(mobile);
        send.findViewById(R.id.search).performClick();
        Start.idle();
        ((Spinner) send.findViewById(R.id.spinner_beneficiary)).setSelection(beneficiary);
        ((EditText) send.findViewById(R.id.amount)).setText(amount);
        send.findViewById(R.id.proceed).performClick();
        Start.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialogMessage();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        return message;
    }

    @Test
    public void sendMoneyIcici() {
        Activity banking = banking(62);
        double before = balance();
        String confirm = send(banking, "9000000006", 0, "1200");
        assertTrue(confirm, confirm.contains("Charges: 29.50") && confirm.contains("Total debit: 1229.50"));
        assertEquals(before - 1229.50, balance(), 0.001);
        JsonObject t = lastTransaction();
        assertEquals("ICICI", t.get("type").getAsString());
        assertEquals("Jaya Menon", t.get("beneName").getAsString());
        assertTrue(dialogMessage(), dialogMessage().contains(t.get("ref").getAsString()));
    }
}
