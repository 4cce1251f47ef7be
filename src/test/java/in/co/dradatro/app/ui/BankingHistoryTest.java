/*
 * Tests the history screen reached from vendor 62, which shows paged lists in a ViewPager. It
 * covers transactions with a type, value and date-range filter, and a depositors tab whose items
 * carry their beneficiaries. Items are read from the list on the pager's current page and cast to
 * that tab's model. The filter helper drives the dialog fragment tagged filter_dialog, setting
 * both date pickers relative to today before applying.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.models.BankingTransaction;
import in.co.dradatro.app.models.Beneficiary;
import in.co.dradatro.app.models.Depositor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ICICI's history (BankingHistoryActivity): transactions with the filter, depositors and beneficiaries. */
@RunWith(RobolectricTestRunner.class)
public class BankingHistoryTest {

    /**
     * The history activity is the one the banking screen starts next; Start.idle lets its first
     * load finish.
     */
    private static Activity history(Activity banking) {
        banking.findViewById(R.id.transaction_history).performClick();
        Activity history = Start.next(banking);
        Start.idle();
        return history;
    }

    /** The items of the list on the pager's current page. */
    private static List<Object> items(Activity history) {
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewPager);
        // The page view is taken as the pager child at the current item's index; a null adapter
        // yields an empty list.
        ListView list = (ListView) pager.getChildAt(pager.getCurrentItem()).findViewById(android.R.id.list);
        List<Object> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(adapter.getItem(i));
        return out;
    }

    private static List<String> references(Activity history) {
        List<String> out = new ArrayList<>();
        for (Object o : items(history)) out.add(((BankingTransaction) o).referenceNo);
        return out;
    }

    /** Filters by type (spinner position) and value, from daysBack days ago to daysBackTo days ago. */
    private static void filter(Activity history, int type, String value, int daysBack, int daysBackTo) {
        ViewPager pager = (ViewPager) history.findViewById(R.id.viewPager);
        // The filter button is looked up on the pager's first child only.
        pager.getChildAt(0).findViewById(R.id.filter).performClick();
        Start.idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) history).getSupportFragmentManager().findFragmentByTag("filter_dialog");
        ((Spinner) dialog.getView().findViewById(R.id.search_by_type)).setSelection(type);
        ((EditText) dialog.getView().findViewById(R.id.search_by_value)).setText(value);
        // Each pair holds a picker id and its days-back offset, e.g. daysBack 1 and daysBackTo 0
        // set from to yesterday and to to today.
        for (int[] picker : new int[][] {{R.id.from_date, daysBack}, {R.id.to_date, daysBackTo}}) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -picker[1]);
            ((DatePicker) dialog.getView().findViewById(picker[0])).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
        }
        dialog.getView().findViewById(R.id.apply).performClick();
        Start.idle();
    }

    @Test
    public void transactionsWithFilter() {
        Activity banking = Banking.open(Banking.ICICI);
        Banking.send(banking, "9000000006", "Jaya Menon", "150");
        String first = Banking.lastTransaction().get("ref").getAsString();
        Banking.send(banking, "9000000006", "Kamal Das", "160");
        String second = Banking.lastTransaction().get("ref").getAsString();
        Activity history = history(banking);
        assertTrue(references(history).contains(first) && references(history).contains(second));

        // With type 1 and this value, only the second send stays listed.
        filter(history, 1, "400055556666", 1, 0);
        assertTrue(references(history).contains(second) && !references(history).contains(first));

        // From today and to yesterday puts the from date after the to date, which the dialog
        // refuses with a toast.
        filter(history, 0, "", 0, 1);
        assertEquals("From date cannot be greater than to date", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void depositorsAndBeneficiaries() {
        Activity history = history(Banking.open(Banking.ICICI));
        ((TabLayout) history.findViewById(R.id.tabs)).getTabAt(1).select();
        Start.idle();
        List<String> listed = new ArrayList<>();
        for (Object o : items(history)) {
            Depositor d = (Depositor) o;
            // Each depositor adds one "depositor: beneficiary" string per beneficiary, so the
            // assertion checks pairings and not just names.
            for (Beneficiary b : d.beneficiary) listed.add(d.name + ": " + b.name);
        }
        // The collected list is the assertion message, shown when the check fails.
        assertTrue(listed.toString(), listed.contains("Ramesh Kumar: Jaya Menon") && listed.contains("Ramesh Kumar: Kamal Das"));
    }
}
