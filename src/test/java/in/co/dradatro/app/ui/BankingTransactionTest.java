/*
 * Robolectric tests that send money through the Banking helpers for each bank. Each test checks
 * the confirmation text, the balance drop by amount plus charges, the stored transaction record
 * and the result dialog. A refused amount must leave the balance as it was.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;

import in.co.dradatro.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sending money to a beneficiary, each bank. */
@RunWith(RobolectricTestRunner.class)
public class BankingTransactionTest {

    @Test
    public void sendMoneyIcici() {
        Activity banking = Banking.open(Banking.ICICI);
        double before = Banking.balance();
        String confirm = Banking.send(banking, "9000000006", "Jaya Menon", "1200");
        // Sending 1200 carries 29.50 in charges, so the confirmation must show a total debit of
        // 1229.50, which is exactly what the balance drops by on the next line.
        assertTrue(confirm, confirm.contains("Charges: 29.50") && confirm.contains("Total debit: 1229.50"));
        assertEquals(before - 1229.50, Banking.balance(), 0.001);
        JsonObject t = Banking.lastTransaction();
        assertEquals("ICICI Jaya Menon SUCCESS", t.get("type").getAsString() + " " + t.get("beneName").getAsString()
                + " " + t.get("state").getAsString());
        assertTrue(Banking.dialogMessage(), Banking.dialogMessage().contains(t.get("ref").getAsString()));
    }

    @Test
    public void sendMoneyRblSpiceEko() {
        // Each row holds a vendor code, a beneficiary number, the transaction type expected on the
        // record, and a beneficiary name; all three banks share one charge for 800.
        String[][] cases = {{"61", "9000000001", "RBL", "Lata Singh"}, {"63", "9000000003", "SPICE", "Mohan Lal"},
                {"331", "9000000004", "EKO", "Hema Joshi"}};
        for (String[] c : cases) {
            Activity banking = Banking.open(Integer.parseInt(c[0]));
            double before = Banking.balance();
            String confirm = Banking.send(banking, c[1], c[3], "800");
            assertTrue(confirm, confirm.contains("Charges: 11.80") && confirm.contains("Total debit: 811.80"));
            // The type is passed as the assertion message so a failure names the bank: 800 plus
            // 11.80 charges takes 811.80 off.
            assertEquals(c[2], before - 811.80, Banking.balance(), 0.001);
            JsonObject t = Banking.lastTransaction();
            assertEquals(c[2] + " " + c[3], t.get("type").getAsString() + " " + t.get("beneName").getAsString());
            assertTrue(Banking.dialogMessage(), Banking.dialogMessage().contains(t.get("ref").getAsString()));
        }
    }

    /** Zero, over the ICICI depositor's limit and over the RBL slabs are refused on the screen; EKO by the server. */
    @Test
    public void amountRefused() {
        Activity banking = Banking.open(Banking.ICICI);
        double before = Banking.balance();
        // proceed stops short of sending, so the refusal shows as an error on the amount field of
        // the screen it returns.
        Activity send = Banking.proceed(banking, "9000000006", "Jaya Menon", "0");
        assertEquals(send.getString(R.string.error_amount_cannot_be_zero), ((EditText) send.findViewById(R.id.amount)).getError().toString());
        send = Banking.proceed(banking, "9000000006", "Jaya Menon", "25001");
        assertTrue(String.valueOf(((EditText) send.findViewById(R.id.amount)).getError()).startsWith("Amount is over the limit"));

        banking = Banking.open(Banking.RBL);
        send = Banking.proceed(banking, "9000000001", "Lata Singh", "25000.50");
        assertEquals("Amount is over the limit of 25000", String.valueOf(((EditText) send.findViewById(R.id.amount)).getError()));

        banking = Banking.open(Banking.EKO);
        // This screen lets 30000 through, and the refusal arrives as a dialog message instead of a
        // field error.
        Banking.proceed(banking, "9000000004", "Hema Joshi", "30000");
        assertEquals("Amount is over the limit for one transaction", Banking.dialogMessage());
        // None of the refused attempts, on any of the three banks, may have moved the balance.
        assertEquals(before, Banking.balance(), 0.001);
    }
}
