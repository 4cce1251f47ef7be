/*
 * Drives the dashboard's purchase tab under Robolectric against the stub server. Each test logs
 * in, finds a vendor's logo button in its category row, opens PurchaseActivity from the intent
 * that click started, and fills the vendor's fields inside flexi_purchase_section by child index.
 * Results are checked on screen (dialogs, toasts, field errors, visibility, finishing) and in the
 * stub server's JSON, read through dash, user and vendor. The static helpers are also used by the
 * other test classes. Because started drains the activity's whole queue of started intents, each
 * call consumes everything earlier clicks queued. Field indices depend on the product chosen, so
 * chooseProduct waits for the expected child count before any field is touched.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.ui.fragments.PurchaseVendorListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.LoadingWebView;
import stub.StubServer;

/** Vendors by category on the dashboard, and a purchase through PurchaseActivity (a policy for vendor 318). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    /**
     * Checks that the category rows come in adapter order. It waits for a downloaded logo to be
     * decoded as a bitmap, then checks that a switched-off vendor shows its own message and opens
     * nothing.
     */
    @Test
    public void browseVendorsByCategory() {
        // Start.login returns the activity reached after login; the cast fails the test if that is
        // not the dashboard.
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        ListView list = purchaseList(dashboard);

        List<String> categories = new ArrayList<>();
        // The adapter's items are the category names, so the list collected here is the order in
        // which the rows are drawn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            categories.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(List.of("Mobile Recharge", "DTH", "Bill Payment", "Services"), categories);

        // the logos come from the archive the dashboard downloads, in the vendor's own size
        Start.waitFor(() -> logoWidth(logo(list, "Mobile Recharge", 101)) == 480 / 6);

        // Vendor 302's click must show that vendor's toggledOffMessage from the stub data in a
        // dialog.
        logo(list, "Bill Payment", 302).performClick();
        assertEquals(vendor(302).get("toggledOffMessage").getAsString(), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Drains every intent the dashboard started; an intent with a component would be a screen
        // opened for the switched-off vendor, so each one must have none.
        for (Intent started = shadowOf(dashboard).getNextStartedActivity(); started != null;
                started = shadowOf(dashboard).getNextStartedActivity()) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void buyProduct() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        JsonObject basket = StubServer.basket(user("ravi"), 11);
        // The basket object is read again after the purchase, so the test relies on the stub
        // updating this same object.
        double before = basket.get("balance").getAsDouble();

        PurchaseActivity purchase = openVendor(dashboard, "Mobile Recharge", 101);
        // mobile number, amount and the purchase button follow the basket and product spinners
        LinearLayout fields = chooseProduct(purchase, "Talktime", 5);
        ((EditText) fields.getChildAt(2)).setText("9876501234");
        ((EditText) fields.getChildAt(3)).setText("150");
        // Child 4 is the purchase button. Its click raises a confirmation, and the positive button
        // of that dialog sends the request.
        fields.getChildAt(4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();

        assertEquals(before - 150, basket.get("balance").getAsDouble(), 0.001);
        // The suffix is built with Java's double-to-string, so a balance of 1000.0 before must
        // give a toast ending "Balance Rs. 850.0".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Balance Rs. " + (before - 150)));
        // A completed purchase closes the purchase screen.
        assertTrue(purchase.isFinishing());
    }

    /** A value its validator's pattern refuses stops the purchase before any request. */
    @Test
    public void fieldFailingItsRegexIsRefused() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        PurchaseActivity purchase = openVendor(dashboard, "Mobile Recharge", 101);
        // Number of purchases the stub has recorded before the attempt; the same number afterwards
        // means no request reached it.
        int purchases = dash().getAsJsonArray("purchases").size();
        LinearLayout fields = chooseProduct(purchase, "Talktime", 5);
        EditText mobile = (EditText) fields.getChildAt(2);
        mobile.setText("12345");
        ((EditText) fields.getChildAt(3)).setText("150");
        // Validation runs inside the click, so the field error can be read before anything is
        // idled.
        fields.getChildAt(4).performClick();

        assertEquals("Enter a valid 10 digit mobile number", mobile.getError().toString());
        // Pending work is run first so that a request, had one been queued, would already show in
        // the count.
        Start.idle();
        assertEquals(purchases, dash().getAsJsonArray("purchases").size());
    }

    /** The purchase names the product picked in the sorted spinner, with its own category. */
    @Test
    public void purchaseSendsTheChosenProduct() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        PurchaseActivity purchase = openVendor(dashboard, "Mobile Recharge", 101);
        // second of the sorted names, while the server sent it third, after two category 1 products
        LinearLayout fields = chooseProduct(purchase, "Postpaid Bill", 5);
        ((EditText) fields.getChildAt(2)).setText("9876501234");
        ((EditText) fields.getChildAt(3)).setText("420");
        fields.getChildAt(4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();

        // The newest purchase is the last array entry.
        JsonObject last = last(dash().getAsJsonArray("purchases"));
        // 1013 is the id of the product picked by name, not of the product at the same position in
        // the server's order.
        assertEquals(1013, last.get("productId").getAsInt());
        assertEquals(420.0, last.get("amount").getAsDouble(), 0.001);
    }

    /** A bill is fetched (verify) before the pay button shows; an unknown consumer is answered. */
    @Test
    public void verifyFetchesTheBill() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        PurchaseActivity purchase = openVendor(dashboard, "Bill Payment", 301);
        LinearLayout fields = purchase.findViewById(R.id.flexi_purchase_section);
        // Child 5 is the pay button and child 4 is the verify button; pay stays invisible until a
        // bill has been fetched.
        Button pay = (Button) fields.getChildAt(5);
        assertEquals(View.INVISIBLE, pay.getVisibility());
        ((EditText) fields.getChildAt(2)).setText("1000200030");
        ((EditText) fields.getChildAt(3)).setText("850");
        fields.getChildAt(4).performClick();
        Start.idle();

        // The verify answer names the consumer and the amount due, and only then does pay become
        // visible.
        assertEquals("Consumer 1000200030: Sunita Rao, amount due Rs. 850", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.VISIBLE, pay.getVisibility());

        ((EditText) fields.getChildAt(2)).setText("1999999999");
        // Verifying again with an unknown consumer number gives the stub's refusal in a new
        // dialog.
        fields.getChildAt(4).performClick();
        Start.idle();
        assertEquals("No bill found for this consumer number", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * Vendor 318: the plans page shows on opening and from the link; a purchase before a quote is
     * refused; the quote's premium is debited and OK downloads the policy; back asks first.
     */
    @Test
    @Config(shadows = LoadingWebView.class)
    public void buyPolicyAfterQuote() throws Exception {
        // lastPage is a static field on the shadow, so it is cleared here to keep a page from an
        // earlier test out of the check below.
        LoadingWebView.lastPage = null;
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        JsonObject basket = StubServer.basket(user("ravi"), 11);
        double before = basket.get("balance").getAsDouble();
        PurchaseActivity purchase = openVendor(dashboard, "Services", 318);
        LinearLayout fields = purchase.findViewById(R.id.flexi_purchase_section);
        // Eleven children means the vendor's form is built, and plansShown additionally requires
        // the plans dialog to be open.
        Start.waitFor(() -> fields.getChildCount() == 11 && plansShown());
        assertTrue(LoadingWebView.lastPage.contains("Personal accident policy plans"));
        // Closes each shown dialog that has the close button, so that plansShown is false again
        // until the link reopens the page.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.webview_close) != null) d.findViewById(R.id.webview_close).performClick();
        }
        // Child 2 is the plans link; the wait that follows passes only if it shows the page again.
        fields.getChildAt(2).performClick();
        Start.waitFor(PurchaseJobsTest::plansShown);
        // Child 10 carries the undertaking label.
        assertEquals(purchase.getString(R.string.label_undertake_services), ((TextView) fields.getChildAt(10)).getText().toString());

        ((EditText) fields.getChildAt(3)).setText("Asha Verma");
        ((EditText) fields.getChildAt(4)).setText("40");
        ((EditText) fields.getChildAt(5)).setText("9876501234");
        ((EditText) fields.getChildAt(6)).setText("asha@mail.example");
        ((android.widget.Spinner) fields.getChildAt(7)).setSelection(2);
        Start.idle();
        // the hidden purchase button, pressed before any quote
        fields.getChildAt(9).performClick();
        // Confirming a purchase before any quote must produce the "Please verify details" toast
        // instead of a debit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertEquals("Please verify details", ShadowToast.getTextOfLatestToast());

        // Child 8 fetches the quote. Its dialog text lists the premium, here 700.
        fields.getChildAt(8).performClick();
        Start.idle();
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("PremiumAmt:700,"));
        // The purchase button is made visible only after a quote.
        assertEquals(View.VISIBLE, fields.getChildAt(9).getVisibility());
        fields.getChildAt(9).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        AlertDialog generated = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Policy generated succesfully. Please click OK to download the policy.", message(generated));
        // The quoted premium of 700 is what the stub debits from the basket.
        assertEquals(before - 700, basket.get("balance").getAsDouble(), 0.001);

        // The neutral button of the success dialog starts an ACTION_VIEW on the policy's URL.
        generated.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.idle();
        Intent download = shadowOf(purchase).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The URL is fetched directly. ISO-8859-1 maps each byte to exactly one char, so the text
        // check works whatever else the download holds.
        try (java.io.InputStream in = new java.net.URL(download.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1)
                    .contains("for Asha Verma, age 40, sum insured Rs 200000, premium Rs 700"));
        }

        // Back must first ask for confirmation, so the screen is not finishing yet.
        purchase.onBackPressed();
        assertEquals("Do you want to cancel the transaction?", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(purchase.isFinishing());
    }

    /** Insurance, card payments, shopkeeper insurance and manpower open their own screens. */
    @Test
    public void ownScreenVendorsRouteToTheirScreens() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        ListView list = purchaseList(dashboard);
        // vendors[i] is paired with screens[i], the activity that vendor must be routed to.
        int[] vendors = {327, 330, 332, 334};
        Class<?>[] screens = {BajajInsuranceFormActivity.class, MposActivity.class,
                ShopkeeperInsuranceActivity.class, ManpowerActivity.class};
        for (int i = 0; i < vendors.length; i++) {
            logo(list, "Services", vendors[i]).performClick();
            Intent toPurchase = started(dashboard, PurchaseActivity.class);
            // Only create() runs, so the redirect and finish must already happen during creation
            // for the next started intent to be the vendor's own screen.
            PurchaseActivity purchase = org.robolectric.Robolectric.buildActivity(PurchaseActivity.class, toPurchase).create().get();
            Intent next = shadowOf(purchase).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The vendor id is passed on as the vendorId extra; 0 is the fallback when the extra
            // is missing.
            assertEquals(vendors[i], next.getIntExtra("vendorId", 0));
            assertTrue(purchase.isFinishing());
        }
    }

    // ---------------------------------------------------------------------------------------------

    static ListView purchaseList(DashboardActivity dashboard) {
        // Returns the list of the first PurchaseVendorListFragment among the dashboard's added
        // fragments, and throws when there is none.
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (f instanceof PurchaseVendorListFragment) {
                return ((PurchaseVendorListFragment) f).getListView();
            }
        }
        throw new AssertionError("no purchase tab");
    }

    /** The vendor's logo button in the category's row: the row on screen, else as the adapter draws it. */
    static ImageButton logo(ListView list, String category, int vendorId) {
        ListAdapter adapter = list.getAdapter();
        // Visits the rows on screen first, then every adapter position drawn afresh. With 3
        // children and 4 items, i = 0..2 are the visible rows and i = 3..6 draw positions 0..3.
        for (int i = 0; i < adapter.getCount() + list.getChildCount(); i++) {
            View row = i < list.getChildCount() ? list.getChildAt(i) : adapter.getView(i - list.getChildCount(), null, list);
            // Rows of other categories are skipped; each row names its category in R.id.category.
            if (!category.equals(((TextView) row.findViewById(R.id.category)).getText().toString())) continue;
            ViewGroup flow = row.findViewById(R.id.flowContainer);
            for (int k = 0; k < flow.getChildCount(); k++) {
                // Each logo's tag is a String array whose first entry is the vendor id as text.
                String[] tag = (String[]) flow.getChildAt(k).getTag();
                if (tag[0].equals(String.valueOf(vendorId))) return (ImageButton) flow.getChildAt(k);
            }
        }
        // Reached only when no row of that category holds the vendor.
        throw new AssertionError("no logo for vendor " + vendorId + " in " + category);
    }

    static PurchaseActivity openVendor(DashboardActivity dashboard, String category, int vendorId) {
        // The click only queues an intent; open builds PurchaseActivity from the last
        // PurchaseActivity intent the dashboard started.
        logo(purchaseList(dashboard), category, vendorId).performClick();
        PurchaseActivity purchase = open(dashboard, PurchaseActivity.class);
        Start.idle();
        // More than two children means the vendor's fields have been added after the section's
        // first two.
        Start.waitFor(() -> ((LinearLayout) purchase.findViewById(R.id.flexi_purchase_section)).getChildCount() > 2);
        return purchase;
    }

    /** Picks the product by name in the product spinner and waits for its fields to replace the old. */
    static LinearLayout chooseProduct(PurchaseActivity purchase, String name, int children) {
        android.widget.Spinner products = purchase.findViewById(R.id.spinner_product_name_flexi);
        // A later match overrides an earlier one. A name that is not in the spinner leaves the
        // selection as it is, and the wait then passes only if the count already matches.
        for (int i = 0; i < products.getCount(); i++) {
            if (name.equals(products.getItemAtPosition(i))) products.setSelection(i);
        }
        LinearLayout fields = purchase.findViewById(R.id.flexi_purchase_section);
        // Changing product rebuilds the section, so children is the count for the new product; it
        // is 5 for "Talktime" and "Postpaid Bill" of vendor 101.
        Start.waitFor(() -> fields.getChildCount() == children);
        return fields;
    }

    /** Creates and resumes the activity of this type that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> type) {
        // setup() creates, starts and resumes the activity; started fails the test unless a
        // matching intent is queued.
        return org.robolectric.Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** The last activity of this type that the given one started. */
    static Intent started(android.app.Activity from, Class<?> type) {
        Intent found = null;
        // Drains the whole queue, so every queued intent is consumed and the last match wins.
        // Intents without a component are skipped.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found = i;
        }
        assertNotNull("no " + type.getSimpleName() + " started", found);
        return found;
    }

    private static boolean plansShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs that were later dismissed, so each must still
            // be showing as well as carry the html view.
            if (d.isShowing() && d.findViewById(R.id.html_view) != null) return true;
        }
        return false;
    }

    private static int logoWidth(ImageButton logo) {
        // Returns -1 until a bitmap is set, which keeps a wait on the width polling.
        return logo.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() : -1;
    }

    static String message(AlertDialog dialog) {
        // A missing dialog fails here as an assertion rather than as a NullPointerException on the
        // next line.
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static JsonObject dash() {
        // The stub server's live dashboard data: purchases, vendors, transfers and secondary
        // entries are all read from it.
        return Start.server().data.getAsJsonObject("dash");
    }

    static JsonObject user(String userName) {
        for (JsonElement u : Start.server().data.getAsJsonObject("account").getAsJsonArray("users")) {
            // Returns the first user whose userName matches, and throws with the name when none
            // does.
            if (userName.equals(u.getAsJsonObject().get("userName").getAsString())) return u.getAsJsonObject();
        }
        throw new AssertionError(userName);
    }

    private static JsonObject vendor(int id) {
        for (JsonElement v : dash().getAsJsonArray("vendors")) {
            // Vendors are matched by their numeric vendorId; an unknown id throws with that id.
            if (v.getAsJsonObject().get("vendorId").getAsInt() == id) return v.getAsJsonObject();
        }
        throw new AssertionError(id);
    }

    static JsonObject last(com.google.gson.JsonArray array) {
        // The newest entry is the last one; an empty array throws IndexOutOfBoundsException.
        return array.get(array.size() - 1).getAsJsonObject();
    }
}
