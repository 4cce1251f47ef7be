/*
 * A fragment for a secondary transfer: the user picks a basket in a spinner, finds a retailer with
 * an autocomplete field, types an amount and submits. Choosing a basket clears the old inputs and,
 * when the basket's parentId is 0, asks the presenter for that basket's retailers. The presenter
 * hands them back through setRetailerData, which builds the autocomplete adapter. A tap on a
 * suggestion stores selectedRetailer and shows its details. Submit sends the basket id, raw amount
 * text, selectedRetailer, session key, user id and device id to the presenter, which reports back
 * through the dialog, error and balance methods. setPresenter must run before the spinner delivers
 * a selection or the submit button is tapped.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;

import in.co.dradatro.app.R;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.Retailer;
import in.co.dradatro.app.presenter.SecondaryTransferContract;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.LoginActivity;
import in.co.dradatro.app.ui.support.RoboHoloFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The view side of SecondaryTransferContract; both listeners call into the presenter, so it must
 * be set before the view is used.
 */
public class SecondaryTransferFragment  extends RoboHoloFragment implements SecondaryTransferContract.View {

    private static final String LOG_TAG = SecondaryTransferFragment.class.getSimpleName();

    /**
     * Set only through setPresenter.
     */
    private SecondaryTransferContract.Presenter presenter;
    /**
     * Created by showDialog and dismissed by disableDialog; it stays null until showDialog runs,
     * and the failure dialogs receive it either way.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recent message dialog, and the OK handler dismisses whatever this field
     * points to.
     */
    private AlertDialog alertDialog;
    private Spinner basketName;
    private AutoCompleteTextView nameNumber;
    private EditText amount;
    private TextView details;
    private Button submit;

    @Inject
    private ProfileService profileService;
    @Inject
    private DeviceInfoProvider deviceInfoProvider;

    /**
     * Retailers of the current basket, replaced on each setRetailerData call.
     */
    private List<Retailer> retailers;
    /**
     * Set only by a tap on an autocomplete suggestion and cleared on every basket change, so it
     * can be null at submit time.
     */
    private Retailer selectedRetailer;
    public SecondaryTransferFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.secondary_transfer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // basketName must be assigned before setBasketData, which sets its adapter.
        basketName = (Spinner)view.findViewById(R.id.spinner_basket_name);
        setBasketData();
        basketName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Clear the previous basket's retailer, adapter and inputs first. Otherwise a
                // retailer from the old basket could still be submitted.
                selectedRetailer = null;
                nameNumber.setAdapter(null);
                nameNumber.setText("");
                amount.setText("");
                details.setText("");
                // Only baskets with parentId 0 may make a secondary transfer. Any other basket
                // shows a message and loads no retailers.
                if (((Basket)basketName.getSelectedItem()).parentId != 0) {
                    showMessage(getString(R.string.label_invalid_basket_message), false);
                } else {
                    // The retailer list comes back asynchronously through setRetailerData.
                    presenter.callRetailerInfoApi( ((Basket)basketName.getSelectedItem()).id,
                                                    profileService.getSessionKey(), profileService.getUserId()
                                                    );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The spinner listener above uses nameNumber, amount and details, so these lookups must
        // stay in onViewCreated, before any selection is delivered.
        nameNumber = (AutoCompleteTextView)view.findViewById(R.id.retailer_search_text);
        details = (TextView)view.findViewById(R.id.retailer_details);
        amount = (EditText)view.findViewById(R.id.amount);
        submit = (Button)view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The amount goes as unparsed text; problems are reported back through
                // setInvalidRetailerError, setInvalidAmountError and setZeroAmountError.
                presenter.callQuickTransferApi(profileService.getSessionKey(), ((Basket)basketName.getSelectedItem()).id,
                                                amount.getText().toString(), selectedRetailer, profileService.getUserId(),
                                                deviceInfoProvider.deviceId());
            }
        });
    }

    public static SecondaryTransferFragment newInstance() {
        SecondaryTransferFragment fragment = new SecondaryTransferFragment();
        return fragment;
    }

    @Override
    public void setBasketData() {
        List<Basket> baskets = profileService.getBaskets();
        // The basket list reaches the adapter through its constructor, not ArrayAdapter's, and
        // CustomAdapter reads it through its own overrides.
        CustomAdapter customAdapter = new CustomAdapter(getActivity(), R.layout.simple_spinner_item, baskets);
        customAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        basketName.setAdapter(customAdapter);
    }

    @Override
    public void showFailureDialog(boolean logout, boolean kill, String message) {
        // progressDialog may still be null here if showDialog never ran.
        CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(), profileService, logout, kill, message);
    }

    @Override
    public void showServerFailureDialog() {
        // Always kills the activity without logging out.
        CommonUtil.showFailureDialogActivityKill(progressDialog, getActivity(),
                                                    profileService, false, true, getString(R.string.fatal_server_error));

    }

    @Override
    public void setRetailerData(List<Retailer> retailers) {
        // A new autocomplete adapter is built for every list, so filtering state never carries
        // over between baskets.
        this.retailers = retailers;
        setAdapter();
    }

    @Override
    public void showMessage(String message, final boolean killActivity) {
        // A new dialog is built per call and the field is overwritten, so only the newest one is
        // reachable from the field.
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(message);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (NullChecker.isNotNull(alertDialog)) {
                            alertDialog.dismiss();
                        }
                        if (killActivity) {
                            killActivity();
                        }
                    }
                });
        alertDialog.show();
    }

    @Override
    public void setInvalidRetailerError() {
        nameNumber.setError(getString(R.string.error_invalid_details));
    }

    @Override
    public void setInvalidAmountError() {
        amount.setError(getString(R.string.error_invalid_amount));
    }

    @Override
    public void setZeroAmountError() {
        amount.setError(getString(R.string.error_amount_cannot_be_zero));
    }

    @Override
    public void setBasketBalance(int basketId, String basketBalance) {
        for (Basket b: profileService.getBaskets()) {
            if(b.id == basketId) {
                // Double.parseDouble throws NumberFormatException on non-numeric text; for
                // basketId 7 and "150.50", basket 7's balance becomes 150.5.
                b.balance = Double.parseDouble(basketBalance);
                LogUtil.d(LOG_TAG, "Secondary Update balance success");

                // Marks the host activity's result as OK with its own intent, for every basket
                // whose id matches.
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void killActivity()
    {
        getActivity().finish();
    }

    /**
     * Builds the autocomplete adapter over the current retailers and wires suggestion taps to
     * selection.
     */
    private void setAdapter() {
        CustomAutoCompleteAdapter customAutoCompleteAdapter = new CustomAutoCompleteAdapter(getActivity(), R.layout.simple_spinner_item, retailers);
        customAutoCompleteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nameNumber.setAdapter(customAutoCompleteAdapter);
        nameNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition reads the adapter's current, filtered list, so the position
                // maps to the suggestion actually tapped.
                Retailer selected = (Retailer) adapterView.getItemAtPosition(position);
                selectedRetailer = selected;
                displayRetailerDetails(selected);
            }
        });
    }

    private void displayRetailerDetails(Retailer selected) {
        // Produces four lines, for example "Name: A B", "Mobile: …", "Shop Name: …", "Balance: …".
        details.setText("Name: "+selected.firstName + " " + selected.lastName
                        +"\n"+"Mobile: "+ selected.mobile
                        +"\n"+"Shop Name: "+ selected.shopName
                        +"\n"+"Balance: "+selected.balance);
    }

    @Override
    public void setPresenter(SecondaryTransferContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showDialog(int title, int message) {
        // Indeterminate and not cancelable; each call replaces the reference, so disableDialog
        // only reaches the latest dialog.
        progressDialog = ProgressDialog.show(getActivity(), getString(title), getString(message), true, false);
    }

    @Override
    public void disableDialog() {
        // Guards against disableDialog running before any showDialog call or after the dialog is
        // already closed.
        if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The list given to the constructor never reaches ArrayAdapter; getCount, getItem and the view
     * methods read the retailers field, which the filter swaps for its results.
     */
    public class CustomAutoCompleteAdapter extends ArrayAdapter<Retailer> {

        /**
         * The list currently shown, replaced on each filter pass.
         */
        private List<Retailer> retailers;
        private ListFilter listFilter = new ListFilter();
        /**
         * Snapshot of the full list, null until the first filter pass copies it.
         */
        private List<Retailer> allRetailers;

        public CustomAutoCompleteAdapter(@NonNull Context context, @LayoutRes int resource, List<Retailer> retailers) {
            super(context, resource);
            this.retailers = retailers;
        }

        @Override
        public int getCount() {
            return retailers.size();
        }

        @Nullable
        @Override
        public Retailer getItem(int position) {
            return retailers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The parent class inflates the layout resource given to the constructor, whose root
            // must be a TextView for this cast to hold.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(Color.BLACK);
            view.setText(retailers.get(position).firstName + " " + retailers.get(position).lastName + " "
                    + retailers.get(position).mobile + " " + retailers.get(position).shopName);

            return view;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setTextColor(Color.BLACK);
            view.setText(retailers.get(position).firstName + " " + retailers.get(position).lastName + " "
                    + retailers.get(position).mobile + " " + retailers.get(position).shopName);

            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // The same filter instance is returned on every call.
            return listFilter;
        }

        public class ListFilter extends Filter {
            private Object lock = new Object();

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion fills the text field with the retailer's mobile number.
                return ((Retailer)resultValue).mobile;
            }

            @Override
            protected FilterResults performFiltering(final CharSequence prefix) {
                // Filter runs this method on a worker thread, separately from publishResults.
                FilterResults results = new FilterResults();

                // The first pass copies retailers while it still holds the full list; later passes
                // filter that copy, not earlier results.
                if (allRetailers == null) {
                    synchronized (lock) {
                        allRetailers = new ArrayList<>(retailers);
                    }
                }

                // An empty or null prefix restores the whole snapshot.
                if (prefix == null || prefix.length() == 0) {
                    synchronized (lock) {
                        results.values = allRetailers;
                        results.count = allRetailers.size();
                    }
                } else {
                    // Compare match values against pattern in lowercase
                    String searchStrLowerCase = prefix.toString().toLowerCase();

                    ArrayList<Retailer> matchValues = new ArrayList<>();
                        // Names and shop name match only at their start, but mobile matches
                        // anywhere: "ra" matches first name "Ravi", and "345" matches mobile
                        // "9123456789".
                        for (Retailer dataItem : allRetailers) {
                            if (dataItem.firstName.toLowerCase().startsWith(searchStrLowerCase) ||
                                    dataItem.lastName.toLowerCase().startsWith(searchStrLowerCase) ||
                                    dataItem.shopName.toLowerCase().startsWith(searchStrLowerCase) ||
                                    dataItem.mobile.contains(searchStrLowerCase)) {
                                matchValues.add(dataItem);
                            }
                        }

                    results.values = matchValues;
                    results.count = matchValues.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    // Runs on the UI thread and replaces the list that getCount and getItem read.
                    retailers = (ArrayList<Retailer>) results.values;
                } else {
                    retailers = null;
                }
                // With no matches the adapter reports its data as invalid instead of changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Basket spinner adapter; like the retailer adapter, it keeps its own list and shows each
     * basket's name.
     */
    public class CustomAdapter extends ArrayAdapter<Basket> {

        private List<Basket> baskets;

        public CustomAdapter(@NonNull Context context, @LayoutRes int resource, List<Basket> baskets) {
            super(context, resource);
            this.baskets = baskets;
        }

        @Override
        public int getCount() {
            return baskets.size();
        }

        @Nullable
        @Override
        public Basket getItem(int position) {
            return baskets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(Color.BLACK);
            view.setText(baskets.get(position).name);

            return view;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            view.setTextColor(Color.BLACK);
            view.setText(baskets.get(position).name);

            return view;
        }
    }

    /**
     * Closes any progress dialog, then shows a titled failure message whose OK button can finish
     * the activity and, separately, log out.
     */
    private void showLocalFailedDialog(final boolean logout, final boolean kill, String message) {

        if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.label_failed);
        alertDialog.setMessage(message);
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Setting Ok Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (NullChecker.isNotNull(alertDialog)) {
                            alertDialog.dismiss();
                        }
                        if (kill) {
                            getActivity().finish();                        //kill the activity
                        }
                        if (logout) {
                            // Without a ProfileService the logout is only logged, and the activity
                            // is left as it is.
                            if (NullChecker.isNull(profileService)) {
                                LogUtil.e(LOG_TAG, "Logout expected but no ProfileService available. Will not log out");
                            } else {
                                profileService.logout();
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                // API levels above 10 clear the whole task before LoginActivity
                                // starts, because FLAG_ACTIVITY_CLEAR_TASK exists only from API
                                // 11; older levels use FLAG_ACTIVITY_CLEAR_TOP.
                                intent.setFlags(CommonUtil.getApiVersion() > 10 ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK :
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                            }
                        }
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }
}
