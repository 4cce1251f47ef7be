package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.BankingPeopleData;
import in.co.dradatro.app.models.Beneficiary;
import in.co.dradatro.app.models.Depositor;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.BankingDataService;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * The banking people list that fetches depositors from the server and displays them
 */
public class BankingPeopleListFragment extends RoboHoloListFragment implements
    DisplayAwareFragment {

  //Constants
  private static final String logTag = BankingPeopleListFragment.class.getSimpleName();
  /**
   * 120 s, compared with a strict greater-than, so data exactly 120,000 ms old is still reused.
   */
  private static final long SYNC_INTERVAL_MS = 120000; //120 secs

  //Members
  @Inject
  private BankingDataService bankingService;
  @Inject
  private ProfileService profileService;
  private boolean viewCreated = false;
  private boolean requestInProgress = false;

  /**
   * Restore the last refresh time and inflate the list layout with a refresh button
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    //Restore refresh time
    if(NullChecker.isNotNull(savedInstanceState)) {
      // Restored into the shared service so the staleness check survives recreation. getLong
      // yields 0 when the key is absent, and 0 makes the data look decades old, so the next
      // unforced refresh fetches.
      bankingService.lastRefreshedDate = savedInstanceState.getLong("lastRefreshedDate");
      bankingService.lastRefreshedDate = NullChecker.isNull(bankingService.lastRefreshedDate) ? 0 : bankingService.lastRefreshedDate;
    }
    View view = inflater.inflate(R.layout.list_with_refresh_button, container, false);
    return view;
  }


  /**
   * After view gets created, set up the listView and refresh button onClick listener
   *
   * @param view               inflated view
   * @param savedInstanceState bundle
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Must be set before isListViewAvailable can report the list as usable.
    viewCreated = true;
    //Hide the filter button
    view.findViewById(R.id.filter).setVisibility(View.GONE);
    //Set up refresh listener
    view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //Refresh the list. Forcing refresh on button click
       refreshList(true);
      }
    });
    //Handle item clicks
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Depositor item = (Depositor) parent.getItemAtPosition(position);
        // The dialog opens only for depositors that have at least one beneficiary; other rows do
        // nothing on click.
        if(NullChecker.isNotEmpty(item.beneficiary)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder.setTitle(item.name + " Beneficiaries");
         final AlertDialog alert = builder.create();
          ListView lv = new ListView(getActivity());
          ListAdapter listAdapter =
              new ArrayAdapter<Beneficiary>(getActivity(), R.layout.beneficiary_list_item, item.beneficiary) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                  // Rows are reused when the list passes back an old view.
                  View view = NullChecker.isNotNull(convertView) ? convertView : getActivity().getLayoutInflater()
                      .inflate(R.layout.beneficiary_list_item, parent, false);
                  Beneficiary beneficiary = item.beneficiary.get(position);
                  TextView nameText = (TextView) view.findViewById(R.id.name);
                  nameText.setText("Name: " + beneficiary.name);
                  TextView mobileText = (TextView) view.findViewById(R.id.mobile);
                  mobileText.setText("Mobile: " + beneficiary.mobile);
                  TextView nickname = (TextView) view.findViewById(R.id.nick_name);
                  nickname.setText("Nickname: " + beneficiary.nickname);
                  return view;
                }
              };
          lv.setAdapter(listAdapter);
          alert.setView(lv);
          alert.show();
        }
      }
    });
  }

  /**
   * Store away lastRefreshedDate at the appropriate point in the lifecycle
   *
   * @param outState the bundle to stash away items
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so onCreateView can restore it after recreation.
    outState.putLong("lastRefreshedDate", bankingService.lastRefreshedDate);
  }

  /**
   * Refresh list from server if the data is older than defined time
   *
   * @param forced whether to force refresh
   */
  private void refreshList(boolean forced) {
    long now = new Date().getTime();
    long lastRefreshed = bankingService.lastRefreshedDate;
    long refreshedMSAgo = (now - lastRefreshed);
    //logging
    LogUtil.d(logTag, "Refresh list. Last updated " + refreshedMSAgo / 1000 + "secs ago and forcing is " + forced);
    //Refresh only if forced or data is stale
    if (!requestInProgress && (forced || refreshedMSAgo > SYNC_INTERVAL_MS)) {
      //First ensure logged in and get session key
      if (profileService.isSessionActive()) {
        setListLoading(true);
        //Call server to get data
        requestInProgress = true;
        RequestInfo requestInfo = RequestFactory.bankingCustomerHistory(profileService.getSessionKey());
        DataRequest<DataResponse<BankingPeopleData>> request =
            new DataRequest<DataResponse<BankingPeopleData>>(requestInfo, new RequestListener());
        DradaTroApp.volleyQueue.add(request);
      } else {
        //Session expired. Show failure dialog and log out the user
        LogUtil.d(logTag, "Session expired.");
        // No request is sent without an active session; the user is logged out instead.
        CommonUtil.showFailureDialogAndLogout(null, getActivity(), profileService, true, getActivity().getResources().getString(R.string.label_session_expired));
      }
    } else {
      //Data not old enough. Just update the list as is
      updateList();
    }
  }


  /**
   * Update the list with result data
   */
  private void updateList() {
    // Until a result exists, nothing is bound and the loader state is left unchanged.
    if (isListViewAvailable() && NullChecker.isNotNull(bankingService.lastResult)) {
      setListLoading(false);
      ArrayAdapter adapter =
          new CustomArrayAdapter(getActivity(), R.layout.purchase_list_item, bankingService.lastResult.depositors);
      getListView().setAdapter(adapter);
      getListView().setItemsCanFocus(false);
    }
  }

  /**
   * Set the listView background to loading. If completed, restore the actual background
   *
   * @param isLoading status of sync (true = in progress, false = complete)
   */
  private void setListLoading(boolean isLoading) {
    if (isListViewAvailable()) {
      //Show the list if completed and vice versa
      getView().findViewById(R.id.listFrame).setVisibility(isLoading ? View.GONE : View.VISIBLE);
      getView().findViewById(R.id.loaderFrame).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
  }


  /**
   * Callback from display aware context whenever this fragment gets displayed
   */
  @Override
  public void displaying() {
    //Refresh unforced
    refreshList(false);
  }


  /**
   * Callback from display aware context whenever this fragment is hidden
   */
  @Override
  public void hiding() {

  }


  /**
   * Check if list view is currently available
   *
   * @return true iff listView can be accessed
   */
  protected boolean isListViewAvailable() {
    boolean result = false;
    try {
      // getListView throws IllegalStateException when the content view is not there yet or is
      // gone. viewCreated keeps this false until onViewCreated has run, so late network callbacks
      // become no-ops.
      result = viewCreated && NullChecker.isNotNull(getView()) && NullChecker.isNotNull(getListView());
    } catch (IllegalStateException ise) {
      //not in appropriate state
      result = false;
    }
    return result;
  }

  /**
   * One listener serves both success and error, and each path releases requestInProgress and hides
   * the loader.
   */
  private class RequestListener implements DataResponse.Listener<DataResponse<BankingPeopleData>>, Response.ErrorListener {

    /**
     * Handle the server response when fetching the depositor list
     */
    @Override
    public void onResponse(DataResponse<BankingPeopleData> response) {
      requestInProgress = false;
      setListLoading(false);
      LogUtil.d(logTag, "Got response from service. Populating history list with " +
          response.data.depositors.size() + " items");
      bankingService.onPeopleList(response.data);
      // Stamped only after the response is stored, so the staleness window starts from fresh data.
      bankingService.lastRefreshedDate =  new Date().getTime();
      updateList();
    }

    /**
     * Handle response error
     */
    @Override
    public void onErrorResponse(VolleyError error) {
      requestInProgress = false;
      setListLoading(false);
      // Failures also stamp the refresh time, so unforced refreshes will not retry for another 120
      // s. Only the refresh button forces an earlier fetch.
      bankingService.lastRefreshedDate =  new Date().getTime();
    }

    @Override
    public Type responseType() {
      // The anonymous TypeToken subclass keeps the full generic type, which erasure would lose, so
      // the response can be parsed into BankingPeopleData.
      return new TypeToken<DataResponse<BankingPeopleData>>() {
      }.getType();
    }
  }

  public class CustomArrayAdapter extends ArrayAdapter<Depositor> {
    private List<Depositor> depositors;

    public CustomArrayAdapter(Context context, int textViewResourceId,
                              List<Depositor> depositors) {
      super(context, textViewResourceId, depositors);
      this.depositors = depositors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call; the getContext cast requires the adapter to be built
      // with an Activity.
      View view =
          ((Activity) getContext()).getLayoutInflater()
              .inflate(R.layout.banking_people_list_item, parent, false);

      Depositor depositor = depositors.get(position);

      //Populate depositor item
      TextView nameText = (TextView) view.findViewById(R.id.name);
      nameText.setText(depositor.name);

      TextView mobileText = (TextView) view.findViewById(R.id.mobile);
      mobileText.setText(depositor.mobile);

      TextView beneficiaryCountText = (TextView) view.findViewById(R.id.beneficiary_count);
      // Shows the count, for example "3 Beneficiaries", or "No Beneficiaries" when the list is
      // null or empty.
      beneficiaryCountText.setText((NullChecker.isNotEmpty(depositor.beneficiary) ? depositor.beneficiary.size() : "No") + " Beneficiaries");

      TextView dateText = (TextView) view.findViewById(R.id.created_date);
      dateText.setText(depositor.createdOn);
      return view;
    }

  }

}
