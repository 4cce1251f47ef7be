/*
 * Tests the shopkeeper insurance screen for vendor 332 against the stub server, with the WebView
 * shadow recording the last page. The screen is reached through BajajInsuranceFormTest.openVendor,
 * after which open waits for the product spinner's adapter while advancing the main looper's
 * clock. requestCallBack presses the call-back button and waits for a new answer dialog that is
 * not the loading dialog. A second request on a fresh screen gets a different answer, because the
 * stub already holds the first.
 */
package in.co.dradatro.app.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.LoadingWebView;

/** Shopkeeper insurance (vendor 332) against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class ShopkeeperInsuranceTest {

    @Test
    public void productsLoadThePolicyPageShowsAndACallBackIsRequestedOnce() {
        // lastPage is static, so it is cleared to keep an earlier test's page out of the check
        // below.
        LoadingWebView.lastPage = null;
        ShopkeeperInsuranceActivity screen = open((ShopkeeperInsuranceActivity) BajajInsuranceFormTest.openVendor(332));
        Spinner products = screen.findViewById(R.id.spinner_product_name_flexi);
        assertTrue(products.getCount() > 0);
        boolean pageShown = false;
        // getShownDialogs also keeps dismissed dialogs, so a dialog counts only while it is
        // showing and holds the html view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            pageShown |= d.isShowing() && d.findViewById(R.id.html_view) != null;
        }
        assertTrue(pageShown);
        assertTrue(LoadingWebView.lastPage.contains("Shopkeeper insurance"));

        AlertDialog answer = requestCallBack(screen);
        assertEquals("Your request has been sent.", shadowOf(answer).getMessage().toString());
        // The neutral button of the answer dialog closes the screen once the main looper has run.
        answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // the desk already has this request: the answer is not "Successful"
        Intent again = new Intent(RuntimeEnvironment.getApplication(), ShopkeeperInsuranceActivity.class)
                .putExtra("vendorId", 332);
        // A fresh screen for the same vendor, whose request the stub now refuses.
        answer = requestCallBack(open(Robolectric.buildActivity(ShopkeeperInsuranceActivity.class, again).setup().get()));
        assertEquals("Please try again later.", shadowOf(answer).getMessage().toString());
    }

    /** The screen once its products have loaded. */
    private static ShopkeeperInsuranceActivity open(ShopkeeperInsuranceActivity screen) {
        Spinner products = screen.findViewById(R.id.spinner_product_name_flexi);
        Start.waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, so delayed work can run before
            // the adapter is checked.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return products.getAdapter() != null;
        });
        return screen;
    }

    private static AlertDialog requestCallBack(ShopkeeperInsuranceActivity screen) {
        // Remembers the current latest dialog, so that the wait can tell a new one from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.enable_banking).performClick();
        Start.idle();
        // ProgressDialog is an AlertDialog, so without this check the loading dialog shown during
        // the request would pass as the answer.
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
