/*
 * Opens a banking screen through Banking, sends a transfer that the stub fails, and refunds it
 * from RefundActivity. The refund is looked up by the transfer's reference and confirmed with the
 * code held for the number the transfer was sent with. refund() runs every step up to submitting a
 * code and returns the code dialog, so a caller can retry another code in the same dialog.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Refunding a transfer that failed at the bank, on the remitter's code. */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {

    /** RefundActivity: asks for the refund, then enters the code the remitter got. Returns the code dialog. */
    private static AlertDialog refund(Activity banking, String reference, String code) {
        // The refund button on the banking screen starts RefundActivity, which Start.next returns.
        banking.findViewById(R.id.perform_refund).performClick();
        Activity refund = Start.next(banking);
        ((EditText) refund.findViewById(R.id.reference_number)).setText(reference);
        refund.findViewById(R.id.refund).performClick();
        Start.idle();
        // The refund request is answered with a dialog whose own view is the code field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEdit(dialog).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        return dialog;
    }

    static EditText findEdit(AlertDialog dialog) {
        // The custom view set on the dialog is the EditText itself, hence the cast.
        return (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
    }

    /** A refund the server refuses shows its reason, whichever protocol the bank uses. */
    @Test
    public void refundRefused() {
        // Both vendor constants are checked, so the refusal text must be the same under either
        // protocol.
        for (int vendor : new int[] {Banking.ICICI, Banking.RBL}) {
            Activity banking = Banking.open(vendor);
            banking.findViewById(R.id.perform_refund).performClick();
            Activity refund = Start.next(banking);
            ((EditText) refund.findViewById(R.id.reference_number)).setText("EPRS1");
            refund.findViewById(R.id.refund).performClick();
            Start.idle();
            // "EPRS1" is a reference the stub does not know, so no code dialog follows; only the
            // refusal is shown.
            assertEquals("No such transaction", Banking.dialogMessage());
        }
    }

    @Test
    public void refundIciciAndRbl() {
        // Each case holds a vendor id as text, the number passed to send and to Banking.code, and
        // the beneficiary name.
        String[][] cases = {{"62", "9000000006", "Kamal Das"}, {"61", "9000000001", "Arun Verma"}};
        for (String[] c : cases) {
            Activity banking = Banking.open(Integer.parseInt(c[0]));
            double before = Banking.balance();
            Banking.send(banking, c[1], c[2], "500");
            JsonObject t = Banking.lastTransaction();
            // Only a FAILED transfer is refunded here, so the send must have failed at the stub.
            assertEquals("FAILED", t.get("state").getAsString());

            AlertDialog dialog = refund(banking, t.get("ref").getAsString(), "000000");
            // A wrong code keeps the dialog open and shows "Wrong code"; the right code is then
            // typed into that same dialog.
            assertTrue(Banking.dialogMessage(), dialog.isShowing() && Banking.dialogMessage().contains("Wrong code"));
            findEdit(dialog).setText(Banking.code(c[1]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Start.idle();
            assertEquals("REFUNDED", Banking.lastTransaction().get("state").getAsString());
            // After the refund the balance must equal its value before the send.
            assertEquals(before, Banking.balance(), 0.001);
        }
    }
}
