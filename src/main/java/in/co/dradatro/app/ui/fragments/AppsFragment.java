/*
 * Shows a list of promotional apps fetched from the server, where each row offers to open the app
 * if it is installed or to open its store page otherwise. If the session is active, refreshList
 * sends the device id and session key through the shared Volley queue; if not, it shows a
 * session-expired dialog and logs out. RequestListener receives the reply, hides the loader and
 * binds the returned apps to CustomArrayAdapter. A refresh starts on view creation, resume,
 * display and basket change, but only the resume path checks requestInProgress.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.ApplicationException;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.models.Apps;
import in.co.dradatro.app.network.BaseRequestListener;
import in.co.dradatro.app.network.DataRequestJsonJson;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.ParsedError;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.BasketChangeAware;
import in.co.dradatro.app.ui.LoginActivity;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFragment extends RoboHoloListFragment implements
		DisplayAwareFragment, BasketChangeAware {
	private final static String logTag = AppsFragment.class.getSimpleName();
	/**
	 * Two minutes, as 1000 * 60 * 2 = 120000 ms.
	 */
	private static final long SYNC_INTERVAL_MS = 1000 * 60 * 2;

	/**
	 * Set once onViewCreated runs. isListViewAvailable needs it, so the loader frames are not
	 * toggled before the layout exists.
	 */
	private boolean viewCreated = false;
	/**
	 * Set when a request is queued and cleared by either listener callback. It lives on the
	 * fragment so the inner listener can reset it.
	 */
	private boolean requestInProgress = false;
	@Inject
	private VendorDataService vendorDataService;

	@Inject
	private ProfileService profileService;

	@Inject
	private DeviceInfoProvider deviceInfoProvider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// This refresh runs before the layout is inflated, so it only queues the request; the
		// loader toggle is skipped because viewCreated is still false. If it throws
		// ApplicationException, the user is logged out and LoginActivity starts in a fresh task
		// with the old back stack cleared.
		try {
			refreshList();
		} catch (ApplicationException e) {
			profileService.logout();
			getActivity().finish();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		return inflater.inflate(R.layout.list_without_refresh_button, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps a resume from queueing a second request while one is pending. The flag is cleared
		// when a response or a server failure arrives.
		if (!requestInProgress) {
			refreshList();
		}

	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		viewCreated = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a body shaped like {"request":{"deviceId":…,"sessionKey":…}}. It passes no progress
	 * dialog and a click listener that does nothing to the base listener, so any error dialog it
	 * shows just dismisses.
	 */
	private void refreshList() {
		if (profileService.isSessionActive()) {
			// Shows the loader before the request goes out. One of the callbacks later hides it
			// again.
			setListLoading(true);
			requestInProgress = true;

			JSONObject request = new JSONObject();
			JSONObject para = new JSONObject();
			try {
				para.put("deviceId", deviceInfoProvider.deviceId());
				para.put("sessionKey", profileService.getSessionKey());
				request.put("request", para);
			} catch (JSONException e) {
			}
			RequestInfo requestInfo = RequestFactory.getPromotionalApps(request
					.toString());
			DataRequestJsonJson<DataResponse> requestVolley = new DataRequestJsonJson<DataResponse>(
					requestInfo, new RequestListener(getActivity(), null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							}));
			DradaTroApp.volleyQueue.add(requestVolley);

		} else {
			LogUtil.d(logTag, "Session expired.");
			CommonUtil.showFailureDialogAndLogout(
					null,
					getActivity(),
					profileService,
					true,
					getActivity().getResources().getString(
							R.string.label_session_expired));
		}
	}

	/**
	 * Shows exactly one of the two frames: the loader while loading, the list otherwise.
	 */
	private void setListLoading(boolean loading) {
		if (isListViewAvailable()) {
			getView().findViewById(R.id.listFrame).setVisibility(
					loading ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.loaderFrame).setVisibility(
					loading ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void displaying() {
		refreshList();
	}

	@Override
	public void hiding() {

	}

	/**
	 * getView() or getListView() can throw IllegalStateException when the content view does not
	 * exist yet. That case is caught and reported as not available.
	 */
	protected boolean isListViewAvailable() {
		boolean available = false;
		try {
			if (viewCreated && NullChecker.isNotNull(getView())
					&& NullChecker.isNotNull(getListView())) {
				available = true;
			}
		} catch (IllegalStateException e1) {
		}
		return available;
	}

	@Override
	public void basketChanged() {
		refreshList();
	}

	private class RequestListener extends BaseRequestListener {
		public RequestListener(Activity parent, ProgressDialog progressDialog,
				DialogInterface.OnClickListener clickListener) {
			super(parent, progressDialog, clickListener);

		}

		@Override
		public void onResponse(DataResponse response) {
			// The flag is cleared before the response is checked, so a failed or rejected reply
			// does not block the next resume refresh.
			requestInProgress = false;
			try {
				// Binds only if the status is "Success" (case-insensitive) and the activity is
				// still there and not finishing. Otherwise the loader frame stays visible. Any
				// exception raised while binding is swallowed.
				if (NullChecker.isNotNull(response) && response.status.equalsIgnoreCase("Success")
						&& NullChecker.isNotNull(AppsFragment.this.getActivity())
						&& !AppsFragment.this.getActivity().isFinishing()) {
					setListLoading(false);	
					CustomArrayAdapter adapter = new CustomArrayAdapter(
							AppsFragment.this.getActivity(), R.layout.purchase_list_item,
							response.apps);
					AppsFragment.this.getListView().setAdapter(adapter);
					AppsFragment.this.getListView().setItemsCanFocus(false);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onServerFailure(ParsedError parsedError) {
			requestInProgress = false;
			setListLoading(false);
		}

		@Override
		public Type responseType() {
			// The anonymous TypeToken subclass keeps DataResponse as the target type for Gson
			// parsing.
			return new TypeToken<DataResponse>() {
			}.getType();
		}
	}

	public class CustomArrayAdapter extends ArrayAdapter<Apps> {
		private List<Apps> objects;
		private Context context;

		/**
		 * The layout id passed here goes to the superclass only. getView inflates its own row
		 * layout.
		 */
		public CustomArrayAdapter(Context context, int textViewResourceId,
				List<Apps> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row and builds it from the app at position in the list
			// given to the constructor.
			View view = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.apps_item_layout, parent, false);
			final Apps app = objects.get(position);
			NetworkImageView networkImageView = (NetworkImageView) view
					.findViewById(R.id.icon);
			networkImageView.setImageUrl(app.icon, DradaTroApp.mImageLoader);
			TextView tv = (TextView) view.findViewById(R.id.app_name);
			tv.setText(app.name);
			TextView tv1 = (TextView) view.findViewById(R.id.app_desc);
			tv1.setText(app.desc);
			final Button button = (Button) view
					.findViewById(R.id.download_button);
			// Takes everything after the first "=" in the store URL. For
			// "…details?id=com.example.app&hl=en" this gives "com.example.app&hl=en", and the
			// split on "&" then gives "com.example.app".
			String packageNameReference = app.url.split("=", 2)[1];
			LogUtil.d(logTag, "split string 1 " + packageNameReference);
			String packageName = null;
			try {
				packageName = packageNameReference.split("&")[0];
				LogUtil.d(logTag, "split string 2 " + packageName);
			} catch (ArrayIndexOutOfBoundsException e) {

			}
			// The installed state is read once, when the row is bound, and the click handler below
			// uses that stored value.
			final boolean isAppInstalled = appInstalledOrNot(context,
					packageName);
			if (isAppInstalled) {
				button.setText("Open");
			} else
				button.setText("Download");
			// The tag holds the full text after "=", including any "&" parameters. The click
			// handler reads it back and derives the package name again.
			button.setTag(packageNameReference);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String packageNameReference = (String) button.getTag();
					LogUtil.d(logTag, "split String 3 "
							+ packageNameReference);
					String packageName = null;
					try {
						packageName = packageNameReference.split("&")[0];
						LogUtil.d(logTag, "split string 4 " + packageName);
					} catch (ArrayIndexOutOfBoundsException e) {
					}
					if (isAppInstalled) {
						// The launch intent is resolved from the package name, without the extra
						// parameters.
						Intent LaunchIntent = context.getPackageManager()
								.getLaunchIntentForPackage(packageName);
						startActivity(LaunchIntent);
					} else
						try {

							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ packageNameReference)));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ packageNameReference)));
						}

				}
			});

			return view;
		}

		/**
		 * getPackageInfo throws NameNotFoundException for a package that is not installed, and
		 * that exception is what turns the result to false.
		 */
		private boolean appInstalledOrNot(Context context, String uri) {
			PackageManager packageManager = context.getPackageManager();
			boolean appInstalled;
			try {
				packageManager.getPackageInfo(uri,
						PackageManager.GET_ACTIVITIES);
				appInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				appInstalled = false;
			}
			return appInstalled;
		}

	}
}
