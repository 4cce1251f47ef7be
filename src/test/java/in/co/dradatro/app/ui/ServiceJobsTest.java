/*
 * Covers three dashboard services under Robolectric against the stub server. The first lists
 * promotional apps, where an installed package gets "Open" and any other gets "Download", which
 * goes to the store. The second is the contact page loaded into OffersActivity's WebView. The
 * third is manpower, where a vendor's product is fetched and a shop-front URL is opened. It reuses
 * PurchaseJobsTest's helpers to find logos and to open the activity a screen started.
 */
package in.co.dradatro.app.ui;

import static in.co.dradatro.app.ui.PurchaseJobsTest.logo;
import static in.co.dradatro.app.ui.PurchaseJobsTest.purchaseList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.ui.fragments.AppsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Promotional apps, the offers / contact page, manpower. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /** Each app is a row; an installed one opens, the others go to the store. */
    @Test
    public void promotionalApps() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.stockcounter";
        // The package is registered in the shadow package manager before login, so the apps list
        // is built knowing it is installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        ((ViewPager) dashboard.findViewById(R.id.viewPager)).setCurrentItem(3);
        // Item 3 of the view pager holds AppsFragment, and idling lets that page's fragment be
        // created.
        Start.idle();
        ListView list = TransferJobsTest.fragment(dashboard, AppsFragment.class).getListView();
        // The stub lists two apps; row 0 is not installed and row 1, built against the package
        // installed above, shows "Open".
        assertEquals(2, list.getAdapter().getCount());
        android.view.View ledger = list.getAdapter().getView(0, null, list);
        assertEquals("Shop Ledger", ((TextView) ledger.findViewById(R.id.app_name)).getText().toString());
        Button download = ledger.findViewById(R.id.download_button);
        assertEquals("Download", download.getText().toString());
        Button open = list.getAdapter().getView(1, null, list).findViewById(R.id.download_button);
        assertEquals("Open", open.getText().toString());

        download.performClick();
        Intent store = null;
        // Keeps the last ACTION_VIEW intent and skips any other intent the dashboard started.
        for (Intent i = shadowOf(dashboard).getNextStartedActivity(); i != null; i = shadowOf(dashboard).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) store = i;
        }
        // The store link is a market: URI carrying the app's package name.
        assertEquals("market://details?id=com.example.shopledger&hl=en", store.getData().toString());
    }

    /** The page named by link loads in the WebView, under title. */
    @Test
    public void offersPage() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        // The contact-us menu item starts OffersActivity, and open builds it from that intent.
        shadowOf(dashboard).clickMenuItem(R.id.menu_contact_us);
        OffersActivity offers = PurchaseJobsTest.open(dashboard, OffersActivity.class);
        WebView page = offers.findViewById(R.id.offers);
        // The URL is the stub server's base URL plus a fixed path, so it follows whatever address
        // the stub runs on.
        assertEquals(Start.server().url() + "/V1.6/ProductInfo/ContactUs/AndroidContactsUs.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(offers.getString(R.string.label_contact_us), offers.getSupportActionBar().getTitle());
    }

    /** The vendor's product is fetched and the shop front opened with its ids. */
    @Test
    public void manpower() {
        DashboardActivity dashboard = (DashboardActivity) Start.login("ravi", "ravi@123");
        // Vendor 334 is routed through PurchaseActivity, which is only created here; on creation
        // it starts ManpowerActivity.
        logo(purchaseList(dashboard), "Services", 334).performClick();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                PurchaseJobsTest.started(dashboard, PurchaseActivity.class)).create().get();
        ManpowerActivity manpower = PurchaseJobsTest.open(purchase, ManpowerActivity.class);
        Start.idle();

        // After the product fetch, the manpower screen starts an ACTION_VIEW on the shop front.
        Intent shopFront = shadowOf(manpower).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shopFront.getAction());
        String url = shopFront.getData().toString();
        // The URL carries basket 11 (ravi's basket in these tests) and customer 101, ravi's user
        // id as counted in TransferJobsTest.
        assertTrue(url, url.contains("BasketID=11&CBID=11&CustomerID=101&"));
        assertTrue(url, url.endsWith("&VendorID=334&ProductID=3341"));
        // The manpower screen closes itself once the shop front is opened.
        assertTrue(manpower.isFinishing());
    }

    /** A failed product fetch is reported in a dialog that closes the screen. */
    @Test
    public void manpowerFailureIsShown() {
        Start.login("ravi", "ravi@123");
        // Built straight from an intent with vendorId 999, for which the fetch is expected to
        // fail; the dashboard returned by login is not used.
        ManpowerActivity manpower = Robolectric.buildActivity(ManpowerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManpowerActivity.class).putExtra("vendorId", 999)).setup().get();
        Start.idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(manpower.getString(R.string.fatal_server_error), PurchaseJobsTest.message(dialog));
        // The neutral button of the failure dialog closes the screen.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertTrue(manpower.isFinishing());
    }
}
