package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.models.Basket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void logInOpensTheDashboardWithTheUsersBaskets() {
        Activity dashboard = Start.login("ravi", "ravi@123");
        assertTrue(dashboard instanceof DashboardActivity);
        Spinner baskets = dashboard.findViewById(R.id.spinner_basket_name);
        assertEquals("Ravi Main", ((Basket) baskets.getSelectedItem()).name);
        assertEquals(4, ((ViewPager) dashboard.findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
