/*
 * Robolectric tests of the account flows: logging in and being refused, sign-up, forgotten and
 * changed passwords, creating a user name, logging out, the keep-alive beacon and each
 * push-message type. Each test drives activities through the Start helpers. It then checks the
 * screen (field errors, the latest alert dialog, notifications) and the stub server's data object.
 * The helper user returns live records from that data. So forgotPassword,
 * changePasswordFromTheMenu and logInRefusals put back what they change, and later tests still see
 * the original passwords and fields. Session state is read through the ProfileService that the
 * application's RoboGuice injector supplies.
 */
package in.co.dradatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.services.BeaconService;
import in.co.dradatro.app.services.FirebaseResponseService;
import in.co.dradatro.app.services.ProfileService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Returns the message of the most recently created alert dialog, or null if none exists. Tests
     * call it after Start.idle so that a dialog raised by a server answer is already there.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Finds a user by userName with a linear scan of the stub's account.users array, or returns
     * null. The object returned is the stub's own record, so changing it changes what the server
     * sees.
     */
    private static JsonObject user(String name) {
        for (com.google.gson.JsonElement u : Start.server().data.getAsJsonObject("account").getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userName").getAsString().equals(name)) return u.getAsJsonObject();
        }
        return null;
    }

    private static ProfileService profile() {
        // The instance is looked up from the application's injector on every call, not cached in
        // the test.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ProfileService.class);
    }

    @Test
    public void logInOpensTheDashboardWithTheUsersBaskets() {
        Activity dashboard = Start.login("ravi", "ravi@123");
        assertTrue(dashboard instanceof DashboardActivity);
        Spinner baskets = dashboard.findViewById(R.id.spinner_basket_name);
        // The first entry of the basket spinner must be the user's main basket, and the dashboard
        // pager must hold four pages.
        assertEquals("Ravi Main", ((Basket) baskets.getSelectedItem()).name);
        assertEquals(4, ((ViewPager) dashboard.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void logInRefusals() {
        Activity login = Start.launch();
        // The username is still empty here, so the click shows a field error and no request is
        // sent.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.error_invalid_username),
                ((EditText) login.findViewById(R.id.text_username)).getError().toString());

        ((EditText) login.findViewById(R.id.text_username)).setText("ravi");
        ((EditText) login.findViewById(R.id.text_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // Idling lets the stub's answer arrive and the refusal dialog appear before it is read.
        Start.idle();
        assertEquals("Invalid user name or password", dialogMessage());
        // A null result means the refused login started no new activity.
        assertNull(Start.next(login));

        // a failing server answers with plain text, and a failure dialog still shows
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The removed element is kept so it can be put back. With emailId missing from the stub's
        // record, the correct password now reaches the failing path.
        JsonElement email = user("ravi").remove("emailId");
        ((EditText) login.findViewById(R.id.text_password)).setText("ravi@123");
        login.findViewById(R.id.login_button).performClick();
        Start.idle();
        // The record is restored before any assertion runs, so a failing assertion cannot leave it
        // changed for later tests.
        user("ravi").add("emailId", email);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        // The comparison with refused ensures a new dialog appeared, rather than the earlier
        // refusal still being the latest one.
        assertTrue(failed != refused && failed.isShowing());
        assertEquals(login.getString(R.string.label_failed), shadowOf(failed).getTitle().toString());
        assertNull(Start.next(login));
    }

    @Test
    public void signUp() {
        Activity login = Start.launch();
        ((LoginActivity) login).onSignup(null);
        Activity signup = Start.next(login);
        ((EditText) signup.findViewById(R.id.text_contact_name)).setText("Mohan Kirana");
        ((EditText) signup.findViewById(R.id.text_mobile_number)).setText("987654321");
        ((EditText) signup.findViewById(R.id.text_email_id)).setText("mohan@example.com");
        ((EditText) signup.findViewById(R.id.text_city)).setText("Pune");
        ((EditText) signup.findViewById(R.id.text_pin_code)).setText("411001");
        signup.findViewById(R.id.radio_affiliate_retailer).performClick();
        ((Spinner) signup.findViewById(R.id.spinner_state)).setSelection(1);
        ((SignupActivity) signup).onLogin(null);
        // "987654321" has nine digits and is refused before any request. The ten-digit
        // "9876500001" set next is accepted.
        assertEquals(signup.getString(R.string.error_invalid_mobile_number),
                ((EditText) signup.findViewById(R.id.text_mobile_number)).getError().toString());

        ((EditText) signup.findViewById(R.id.text_mobile_number)).setText("9876500001");
        ((SignupActivity) signup).onLogin(null);
        Start.idle();
        assertTrue(dialogMessage().contains("9876500001"));
        // The neutral button on the success dialog ends sign-up, and the activity is expected to
        // be finishing after the next idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertTrue(signup.isFinishing());
        // The stub's signups array must hold exactly the one sign-up made here.
        assertEquals(1, Start.server().data.getAsJsonObject("account").getAsJsonArray("signups").size());
    }

    @Test
    public void forgotPassword() {
        Activity login = Start.launch();
        ((LoginActivity) login).onForgotPassword(null);
        Activity forgot = Start.next(login);
        ((ForgotPasswordActivity) forgot).onForgotPassword(null);
        // Submitting with an empty username shows the field error, just as on the login screen.
        assertEquals(forgot.getString(R.string.error_invalid_username),
                ((EditText) forgot.findViewById(R.id.text_username)).getError().toString());

        // The old password is kept so the test can prove the stub replaced it and then restore it,
        // because later tests log in as this user with "dist@123".
        String before = user("dist").get("password").getAsString();
        ((EditText) forgot.findViewById(R.id.text_username)).setText("dist");
        ((ForgotPasswordActivity) forgot).onForgotPassword(null);
        Start.idle();
        assertEquals("A new password was sent to your registered mobile number", dialogMessage());
        assertFalse(before.equals(user("dist").get("password").getAsString()));
        user("dist").addProperty("password", before);
    }

    @Test
    public void changePasswordFromTheMenu() {
        Activity dashboard = Start.login("dist", "dist@123");
        // clickMenuItem sends the menu item to the activity's options-item handling, as a tap
        // would.
        shadowOf(dashboard).clickMenuItem(R.id.menu_change_password);
        Activity change = Start.next(dashboard);
        ((EditText) change.findViewById(R.id.text_old_password)).setText("dist@123");
        ((EditText) change.findViewById(R.id.text_new_password)).setText("shop@456");
        ((EditText) change.findViewById(R.id.text_confirm_new_password)).setText("shop@457");
        ((ChangePasswordActivity) change).onSubmit(null);
        // New "shop@456" against confirmation "shop@457" differ, so the error lands on the confirm
        // field and nothing is sent.
        assertEquals(change.getString(R.string.error_invalid_password_match),
                ((EditText) change.findViewById(R.id.text_confirm_new_password)).getError().toString());

        ((EditText) change.findViewById(R.id.text_confirm_new_password)).setText("shop@456");
        ((ChangePasswordActivity) change).onSubmit(null);
        Start.idle();
        assertEquals("Password changed", dialogMessage());
        assertEquals("shop@456", user("dist").get("password").getAsString());
        // The original password is restored for the other tests that log in as this user.
        user("dist").addProperty("password", "dist@123");
    }

    @Test
    public void createUserNameWhenTheServerAsks() {
        // For these credentials the stub answers by asking for a user name, so Start.login returns
        // the RegisterActivity, not the dashboard.
        Activity register = Start.login("newshop", "new@123");
        assertTrue(register instanceof RegisterActivity);
        ((EditText) register.findViewById(R.id.text_username)).setText("mohanstores");
        ((EditText) register.findViewById(R.id.text_password)).setText("mohan@1");
        ((EditText) register.findViewById(R.id.text_confirm_password)).setText("mohan@1");
        ((RegisterActivity) register).onRegister(null);
        Start.idle();
        // The neutral button on the confirmation dialog leads back to login. The last line then
        // logs in with the newly created credentials.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle();
        assertTrue(Start.next(register) instanceof LoginActivity);
        assertTrue(Start.login("mohanstores", "mohan@1") instanceof DashboardActivity);
    }

    @Test
    public void logOutFromTheMenu() {
        Activity dashboard = Start.login("ravi", "ravi@123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_logout);
        assertTrue(Start.next(dashboard) instanceof LoginActivity);
        // After logout, the session is no longer active in the ProfileService.
        assertFalse(profile().isSessionActive());
    }

    @Test
    public void keepAliveAndItsEnd() {
        Start.login("ravi", "ravi@123");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Login schedules an alarm. Its pending intent must target BeaconService, which is the
        // keep-alive being tested.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent beacon = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BeaconService.class.getName(), beacon.getComponent().getClassName());

        // The alarm's intent is given to the service by hand. waitFor then polls until the stub
        // has recorded a beacon for the account.
        Robolectric.buildIntentService(BeaconService.class, beacon).create().handleIntent();
        Start.waitFor(() -> Start.server().data.getAsJsonObject("account").has("lastBeacon"));
        assertTrue(profile().isSessionActive());

        // Clearing the stub's sessions makes the next beacon's session unknown. The app then has
        // to end its session and cancel the alarm, which the last two lines check.
        Start.server().sessions.clear();
        Robolectric.buildIntentService(BeaconService.class, beacon).create().handleIntent();
        Start.waitFor(() -> !profile().isSessionActive());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void pushMessagesOfEachType() {
        Start.login("ravi", "ravi@123");
        FirebaseResponseService service = Robolectric.buildService(FirebaseResponseService.class).create().get();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(push("{\"msg\":\"Shop closed Sunday\",\"subject\":\"Notice\",\"type\":1}"));
        service.onMessageReceived(push("{\"msg\":\"Pay your dues\",\"subject\":\"Urgent\",\"type\":2}"));
        // Message types 1 and 2 each post one notification.
        assertEquals(2, shadowOf(notifications).size());

        // For type 3 the data field is itself a JSON string holding a baskets array. Basket 11's
        // balance must change in the profile to 777.5.
        service.onMessageReceived(push("{\"msg\":\"m\",\"subject\":\"s\",\"type\":3,\"data\":"
                + "\"{\\\"baskets\\\":[{\\\"basketId\\\":11,\\\"basketName\\\":\\\"Ravi Main\\\",\\\"balance\\\":777.5}]}\"}"));
        assertEquals(777.5, profile().getBasketById(11).balance, 0.001);

        service.onMessageReceived(push("{\"msg\":\"Diwali offer\",\"subject\":\"Offer\",\"type\":4,\"data\":"
                + "\"{\\\"offers\\\":[{\\\"imageUrl\\\":\\\"https://a.shopapp.example/v1.6/Offers/diwali.png\\\","
                + "\\\"redirectUrl\\\":\\\"https://a.shopapp.example/v1.6/Offers/diwali.html\\\"}]}\"}"));
        // Type 4 carries offers with image links, so the test idles before counting the third
        // notification.
        Start.idle();
        assertEquals(3, shadowOf(notifications).size());
    }

    private static RemoteMessage push(String message) {
        // The payload goes under the "message" key of the data map, which is where the service
        // reads it from.
        return new RemoteMessage("ecm", null, Collections.singletonMap("message", message));
    }
}
