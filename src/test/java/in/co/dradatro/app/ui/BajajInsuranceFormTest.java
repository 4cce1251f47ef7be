/*
 * Robolectric tests that take the insurance form through its steps: vehicle, existing policy,
 * premium quote, personal details, purchase and back navigation. They check lookups, validation
 * messages, the no-claim bonus, the quoted numbers, the basket debit and the stored form data. The
 * step helpers build on each other: vehicleStep, then toPremium, then toPersonal. The helpers at
 * the end act as a user's hands. select, click and pickDate advance the main looper by 100 ms so
 * deferred listeners run, and until keeps advancing it while polling a condition, so server
 * answers can land. The shared registered calendar supplies the registration date and the default
 * manufacturing year.
 */
package in.co.dradatro.app.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.Start;
import in.co.dradatro.app.util.BajajStorageManager;
import in.co.dradatro.app.util.DisplayHelper;
import in.co.dradatro.app.util.StorageManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.LoadingWebView;
import stub.StubServer;

/** The motor-insurance form (vendor 327), step by step against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebView.class)
public class BajajInsuranceFormTest {

    /**
     * The form is opened afresh for each test by open.
     */
    private BajajInsuranceFormActivity form;
    /** Registration date of the test vehicle: 27 months ago, so 2 to 3 years old. */
    private final Calendar registered = Calendar.getInstance();

    @Before
    public void open() {
        // the form's deferred spinner selections run on the main looper, in order
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // lastPage is static, so it is cleared before each test. A page loaded in an earlier test
        // then cannot satisfy the "benefits" check.
        LoadingWebView.lastPage = null;
        // 27 months back puts the vehicle between two and three years old, which sets the
        // depreciation and bonus values the tests expect.
        registered.add(Calendar.MONTH, -27);
        form = (BajajInsuranceFormActivity) openVendor(327);
    }

    /** Logs in, scrolls the vendor list to the vendor's logo and taps it; the screen it leads to. */
    static Activity openVendor(int vendorId) {
        Activity dashboard = Start.login("ravi", "ravi@123");
        // The first ListView found in the dashboard's view tree is taken as the vendor list.
        ListView vendors = (ListView) find(dashboard.getWindow().getDecorView(), v -> v instanceof ListView);
        View logo = null;
        // Rows are scrolled to one at a time, with the looper idled each time, so that each row
        // has a view to search. The loop stops at the first match. If no row matches, logo stays
        // null and the click below throws a NullPointerException.
        for (int row = 0; logo == null && row < vendors.getCount(); row++) {
            vendors.setSelection(row);
            shadowOf(getMainLooper()).idle();
            // A vendor logo is a view whose tag is a String array whose first element is the
            // vendor id as text.
            logo = find(vendors, v -> v.getTag() instanceof String[]
                    && ((String[]) v.getTag())[0].equals(Integer.toString(vendorId)));
        }
        logo.performClick();
        Start.idle();
        // The logo opens a purchase screen first, and that screen opens the form, hence two calls
        // to Start.next.
        Activity purchase = Start.next(dashboard);
        return Start.next(purchase);
    }

    /**
     * Depth-first search in pre-order that may return the starting view itself. It returns the
     * first match, or null if there is none.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void vehicleLookUpFillsMakesModelsCitiesAndYearsAndRefusesABadRegistration() {
        // The make spinner is filled from the server, so the test waits until it holds more than
        // the prompt entry.
        until(() -> count(R.id.vehicle_make) > 1);
        assertEquals(4, count(R.id.vehicle_make)); // three makes after the prompt
        assertTrue(LoadingWebView.lastPage.contains("benefits")); // shown on a first visit

        // "MH1234" is too short, so the form stays on the vehicle step and marks the field. The
        // lines after it check values filled in during that step.
        vehicleStep("MH1234");
        assertEquals("Please enter a valid registration number", this.<EditText>v(R.id.registration_number).getError());
        assertNull(form.findViewById(R.id.previous_policy)); // still on the vehicle step
        assertEquals("Cubic Capacity: 110 cc", this.<TextView>v(R.id.cc).getText().toString());
        assertEquals(3, count(R.id.city)); // Mumbai and Pune in Maharashtra, after the prompt
        // Position 1, the first entry after the prompt, must be the current year.
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)),
                this.<Spinner>v(R.id.manufacturing_year).getItemAtPosition(1));

        type(R.id.registration_number, "MH01AB1234");
        click(R.id.next);
        // The corrected number lets the form reach the previous-policy step.
        until(() -> form.findViewById(R.id.previous_policy) != null);
    }

    @Test
    public void existingPolicyGivesTheNoClaimBonusAndAnExpiredOneTheBreakInNotice() {
        vehicleStep("MH01AB1234");
        until(() -> form.findViewById(R.id.previous_policy) != null);
        select(R.id.previous_policy, 2); // Yes
        until(() -> count(R.id.previous_insurer) > 1);
        select(R.id.previous_insurer, 1);
        type(R.id.previous_policy_number, "OG-25-1802-1801-00001234");
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.DAY_OF_YEAR, -10);
        // An expiry 10 days in the past makes the previous policy lapsed, which triggers the
        // notice checked below.
        pickDate(R.id.previous_policy_expiry_date, expired);
        // tenure 1 on a vehicle two or three years old: the previous policy carried 0, 20 (or 25) %
        until(() -> count(R.id.ncb_on_previous_policy) >= 3);
        select(R.id.ncb_on_previous_policy, 2);
        click(R.id.calculate_ncb);
        // The bonus is shown only after calculate_ncb, so the test waits for the text "No Claim
        // Bonus: 25 %".
        until(() -> this.<TextView>v(R.id.claim_bonus).getText().toString().equals("No Claim Bonus: 25 %"));

        click(R.id.next);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // A lapsed policy stops the move to the premium step with this notice, and the neutral
        // button lets the form continue.
        assertEquals(form.getString(R.string.error_bajaj_policy_breakin), shadowOf(notice).getMessage().toString());
        press(notice, DialogInterface.BUTTON_NEUTRAL);
        until(() -> form.findViewById(R.id.checkbox_premium) != null);
    }

    @Test
    public void premiumQuoteShowsInsuredValueAndPremiumAndNeedsTheBoxTicked() {
        toPremium();
        // ex-showroom 62,000 less 30 % for two to three years; own damage 1.708 % of it in zone A,
        // third party 752 for up to 150 cc, 15 % tax
        assertEquals(DisplayHelper.formatAsINR(form, 43400), this.<TextView>v(R.id.bajaj_premium_idv).getText().toString());
        // Worked through: 62,000 × 0.70 = 43,400. Own damage is 43,400 × 0.01708 = 741.27, plus
        // 752 gives 1,493.27, and 15 % tax on that gives 1,717.26, which is shown as 1,717.
        assertEquals(DisplayHelper.formatAsINR(form, 1717), this.<TextView>v(R.id.bajaj_premium_one_yr).getText().toString());
        click(R.id.premium_breakdown);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Final Premium: "));

        click(R.id.next);
        assertEquals("Please select Premium", ShadowToast.getTextOfLatestToast());
        // A missing first_name field shows the form did not move past the premium step.
        assertNull(form.findViewById(R.id.first_name));
        this.<CheckBox>v(R.id.checkbox_premium).setChecked(true);
        click(R.id.next);
        until(() -> form.findViewById(R.id.first_name) != null);
    }

    @Test
    public void buyingThePolicyDebitsTheBasketAndShowsThePolicyNumberAndItsDownloadOpens() throws Exception {
        // This is the stub's live basket 11 of the first user, so its balance read after the
        // purchase shows the debit.
        JsonObject basket = StubServer.basket(Start.server().data.getAsJsonObject("account")
                .getAsJsonArray("users").get(0).getAsJsonObject(), 11);
        double before = basket.get("balance").getAsDouble();
        toPersonal();
        personalDetails("ravi.kumar@example.com", "ravi.kumar@example.in");
        click(R.id.next);
        // The two e-mail addresses differ, so the confirm field gets the error and no purchase is
        // started.
        assertEquals(form.getString(R.string.error_invalid_confirm_email), this.<EditText>v(R.id.confirm_email).getError());

        type(R.id.confirm_email, "ravi.kumar@example.com");
        click(R.id.next);
        // The positive button confirms the purchase. The test then waits for the dialog carrying
        // the policy reference.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Policy Reference number"));
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        // (?s) lets .* span line breaks. The reference must have the shape OG-nn-1802-1801-
        // followed by eight digits and then a newline.
        assertTrue(shadowOf(success).getMessage().toString().matches("(?s).*Policy Reference number is: OG-\\d\\d-1802-1801-\\d{8}\n.*"));
        // The basket is debited exactly the one-year premium of 1,717 that the quote showed.
        assertEquals(before - 1717, basket.get("balance").getAsDouble(), 0.001);
        // Stored vehicle details are removed once the policy is bought.
        assertNull(StorageManager.get(form, BajajStorageManager.KEY_BAJAJ_VEHICLE_DETAILS));

        // the download opens the signed link, which serves the policy
        press(success, DialogInterface.BUTTON_NEUTRAL);
        until(() -> form.isFinishing());
        // The neutral button finishes the form and opens the policy link with ACTION_VIEW.
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getData().toString();
        assertTrue(url, url.startsWith(Start.server().url() + "/policies/OG-"));
        // The link is fetched straight from the stub. ISO-8859-1 maps every byte to one character,
        // so binary PDF bytes decode without errors before the "%PDF" check.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
    }

    @Test
    public void backReturnsStepByStepAndCancellingClearsTheStoredForm() {
        toPersonal();
        click(R.id.back);
        until(() -> form.findViewById(R.id.checkbox_premium) != null);
        click(R.id.back);
        until(() -> form.findViewById(R.id.previous_policy) != null);
        click(R.id.back);
        until(() -> form.findViewById(R.id.vehicle_make) != null);
        // the vehicle step comes back with what was entered
        until(() -> "MH01AB1234".equals(this.<EditText>v(R.id.registration_number).getText().toString()));
        // Position 2 is the sub-type chosen in vehicleStep, so the restored step must select it
        // again.
        until(() -> this.<Spinner>v(R.id.vehicle_sub_type).getSelectedItemPosition() == 2);

        // Pressing back on the first step asks for confirmation. Confirming must finish the form
        // and remove all three stored entries.
        form.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertNull(StorageManager.get(form, BajajStorageManager.KEY_BAJAJ_VEHICLE_DETAILS));
        assertNull(StorageManager.get(form, BajajStorageManager.KEY_BAJAJ_EXISTING_POLICY_DETAILS));
        assertNull(StorageManager.get(form, BajajStorageManager.KEY_PRODUCT_DETAILS));
    }

    @Test
    public void vehicleStepRefusesARegistrationYearOtherThanTheManufacturingYear() {
        registered.add(Calendar.MONTH, -12); // a year before the manufacturing year chosen below
        // vehicleStep picks the same registered calendar, which is now 39 months back, so the
        // registration year falls one year before the manufacturing year.
        vehicleStep("MH01AB1234", registered.get(Calendar.YEAR) + 1);
        assertEquals(form.getString(R.string.error_invalid_reg_manu_date), ShadowToast.getTextOfLatestToast());
        // The toast alone must stop the move, so the previous-policy step never appears.
        assertNull(form.findViewById(R.id.previous_policy));
    }

    @Test
    public void existingPolicyNeedsTheBonusCalculatedAndItsExpiryPickerKeepsToValidator16() {
        vehicleStep("MH01AB1234");
        until(() -> form.findViewById(R.id.previous_policy) != null);
        select(R.id.previous_policy, 2);
        until(() -> count(R.id.previous_insurer) > 1);
        select(R.id.previous_insurer, 1);
        type(R.id.previous_policy_number, "OG-25-1802-1801-00001234");
        Calendar expiry = Calendar.getInstance();
        // An expiry 20 days ahead keeps the previous policy running, so no lapsed-policy notice is
        // involved.
        expiry.add(Calendar.DAY_OF_YEAR, 20);
        DatePickerDialog picker = pickDate(R.id.previous_policy_expiry_date, expiry);
        // Validator 16's regex holds a "min~max" pair of yyyy-MM-dd dates. The picker's limits
        // must equal those two dates.
        String[] range = BajajStorageManager.getStoredValidator(form).get(16).regex.split("~");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        assertEquals(range[0], day.format(picker.getDatePicker().getMinDate()));
        assertEquals(range[1], day.format(picker.getDatePicker().getMaxDate()));

        until(() -> count(R.id.ncb_on_previous_policy) >= 3);
        select(R.id.ncb_on_previous_policy, 2);
        // Choosing a bonus without pressing calculate_ncb must block the step with a toast, so the
        // premium step never opens.
        click(R.id.next);
        assertEquals("Please calculate NCB for policy generation", ShadowToast.getTextOfLatestToast());
        assertNull(form.findViewById(R.id.checkbox_premium));
    }

    // --- the steps as a user goes through them ---------------------------------------------

    private void vehicleStep(String registrationNumber) {
        // By default the manufacturing year equals the registration year, which passes the year
        // check.
        vehicleStep(registrationNumber, registered.get(Calendar.YEAR));
    }

    /** The first make and model, its drum-brake sub-type (110 cc), Mumbai in Maharashtra. */
    private void vehicleStep(String registrationNumber, int manufacturingYear) {
        // Each spinner is filled only after the one before it is chosen, so every step waits until
        // it holds more than the prompt entry.
        until(() -> count(R.id.vehicle_make) > 1);
        select(R.id.vehicle_make, 1);
        until(() -> count(R.id.vehicle_model) > 1);
        select(R.id.vehicle_model, 1);
        until(() -> count(R.id.vehicle_sub_type) > 1);
        select(R.id.vehicle_sub_type, 2);
        select(R.id.state, 2); // Delhi, Maharashtra, Rajasthan
        until(() -> count(R.id.city) > 1);
        select(R.id.city, 1);
        Spinner years = v(R.id.manufacturing_year);
        // The scan starts at 1 to skip the prompt. If no entry matches the year, the selection is
        // left as it was.
        for (int i = 1; i < years.getCount(); i++) {
            if (years.getItemAtPosition(i).equals(Integer.toString(manufacturingYear))) select(R.id.manufacturing_year, i);
        }
        type(R.id.registration_number, registrationNumber);
        type(R.id.engine_number, "EN4512388");
        type(R.id.chasis_number, "ME4KC0912J8765432");
        type(R.id.color, "BLACK");
        // The registration date always comes from the shared registered calendar, which some tests
        // move before calling this.
        pickDate(R.id.registration_date, registered);
        click(R.id.next);
    }

    private void toPremium() {
        vehicleStep("MH01AB1234");
        until(() -> form.findViewById(R.id.previous_policy) != null);
        select(R.id.previous_policy, 1); // No
        click(R.id.next);
        until(() -> form.findViewById(R.id.checkbox_premium) != null);
        // The premium text is empty until the quote arrives, so the wait ensures the numbers exist
        // before tests read them.
        until(() -> this.<TextView>v(R.id.bajaj_premium_one_yr).length() > 0);
    }

    private void toPersonal() {
        toPremium();
        // Ticking the box is what lets Next leave the premium step.
        this.<CheckBox>v(R.id.checkbox_premium).setChecked(true);
        click(R.id.next);
        until(() -> form.findViewById(R.id.first_name) != null);
    }

    private void personalDetails(String email, String confirmEmail) {
        type(R.id.first_name, "RAVI");
        type(R.id.last_name, "KUMAR");
        type(R.id.mobile, "9876543210");
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -35);
        pickDate(R.id.date_of_birth, born);
        type(R.id.email, email);
        type(R.id.confirm_email, confirmEmail);
        type(R.id.flat_no, "12 SHANTI NIWAS");
        type(R.id.landmark, "NEAR STATION");
        type(R.id.pincode, "400001");
        type(R.id.state, "MAHARASHTRA");
        type(R.id.city, "MUMBAI");
        // The terms box must be ticked for the personal step to be submitted.
        this.<CheckBox>v(R.id.terms_check).setChecked(true);
    }

    // --- a user's hands ---------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <V extends View> V v(int id) {
        // The cast is unchecked. A wrong type surfaces as a ClassCastException where the result is
        // used, and a missing view gives null.
        return (V) form.findViewById(id);
    }

    private int count(int spinner) {
        Spinner s = v(spinner);
        // Returns 0 both when the spinner is not on screen, because its step is not shown, and
        // when its adapter is not yet set. That lets until wait for either case.
        return s == null || s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    /** Chooses an entry; the spinner tells its listener once it lays out, as on a device. */
    private void select(int spinner, int position) {
        // Passing false sets the selection without animating. The listener runs only after the
        // looper is advanced.
        this.<Spinner>v(spinner).setSelection(position, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void type(int field, String text) {
        this.<EditText>v(field).setText(text);
    }

    private void click(int id) {
        form.findViewById(id).performClick();
        // The looper is advanced first so the click's posted work runs, and then Start.idle lets
        // any follow-up work finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Start.idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's handler posted, such as the next dialog or step.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the field's date picker, sets the day and confirms it. */
    private DatePickerDialog pickDate(int field, Calendar date) {
        click(field);
        // The field's click shows the picker as a dialog fragment tagged "DatePicker", and the
        // assertion fails if it has no dialog.
        DialogFragment fragment = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("DatePicker");
        Dialog dialog = fragment.getDialog();
        assertNotNull(dialog);
        DatePickerDialog picker = (DatePickerDialog) dialog;
        // Calendar months are zero-based, as DatePicker expects, so the values pass straight
        // through.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return picker;
    }

    /** Lets the app run, its timers and the stub server's answers included, until the condition holds. */
    private static void until(BooleanSupplier condition) {
        Start.waitFor(() -> {
            // Every poll advances the main looper by 100 ms before testing, so delayed posts and
            // timers run between checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
