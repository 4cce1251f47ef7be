/*
 * Lists purchase categories, each row holding a flow of vendor logo buttons, and opens
 * PurchaseActivity for the vendor tapped. refreshList runs when the view is created and whenever
 * basketChanged is called. It needs an active basket, drops category id 5 and binds
 * CustomArrayAdapter. The adapter's getView builds one button per vendor of the row's category,
 * skipping vendors of category 5. It stores the vendor's data in the button's tag as a String
 * array, which vendorClickListener reads through the TAG_ index constants. An empty category list
 * is treated as an expired session and triggers logout.
 */
package in.co.dradatro.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.ui.BasketChangeAware;
import in.co.dradatro.app.ui.PurchaseActivity;
import in.co.dradatro.app.ui.layouts.DistributedFlowLayout;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseVendorListFragment extends RoboHoloListFragment
		implements
			BasketChangeAware {

	@Inject
	private VendorDataService vendorDataService;

	@Inject
	private ProfileService profileService;

	@Inject
	private ExternalImageLoader externalImageLoader;

	private static final String logTag = PurchaseVendorListFragment.class
			.getSimpleName();

	/**
	 * Set to true in onViewCreated and read only by isListViewAvailable.
	 */
	private boolean viewCreated;

	// Keys for tags with different data
	private static final int TAG_VENDOR_ID = 0;

	/**
	 * These are indices into the String[] tag built in getView: 0 vendor id, 1 category, 2 vendor
	 * name, 3 basket name, 4 product id, 5 toggle, 6 toggle message. Indices 2 and 3 are read only
	 * for logging.
	 */
	private static final int TAG_CATEGORY = 1;
	private static final int TAG_PRODUCT_ID = 4;
	private static final int TAG_VENDOR_TOGGLE = 5;
	private static final int TAG_VENDOR_TOGGLE_MESSAGE = 6;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.simple_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewCreated = true;
		// The list is built as soon as the view exists, rather than waiting for user input.
		refreshList();
	}

	private void refreshList() {
		if (isListViewAvailable()) {
            Basket activeBasket = profileService.getActiveBasket();
            // With no active basket, the method returns without touching the list, which keeps
            // whatever adapter it had.
            if (NullChecker.isNotNull(activeBasket)) {
                  // New categories
                  List<String> categories = new ArrayList<String>(vendorDataService.getNewCategories());

                if (!categories.isEmpty()) {
                    // Drop the banking category (id 5)
                    for (int i = 0; i < categories.size(); i++) {
                        LogUtil.d(logTag, "All Category Name in PurchaseVendorFragment Adapter: " + categories.get(i));
                        int categoryId = vendorDataService.getCategoryIdByName(categories.get(i));
                        LogUtil.d(logTag, "category Name " + categories.get(i) + "with id " + categoryId);
                        if (categoryId == 5) {
                            categories.remove(i);
                        }
                    }
                    ArrayAdapter<String> adapter = new CustomArrayAdapter(
                            getActivity(), R.layout.purchase_list_item, categories);
                    getListView().setAdapter(adapter);
                } else {
                    // An empty category list is handled as an expired session: a failure dialog is
                    // shown and the user is logged out.
                    LogUtil.d(logTag, "Session was destroyed.");
                    CommonUtil.showFailureDialogAndLogout(null, getActivity(),
                            profileService, true, getActivity().getResources().getString(
                                    R.string.label_session_expired));
                }

                }
			}
		}

	public class CustomArrayAdapter extends ArrayAdapter<String> {
		private List<String> objects;

		public CustomArrayAdapter(Context context, int textViewResourceId,
				List<String> categories) {

			super(context, textViewResourceId, categories);
			this.objects = categories;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String category = objects.get(position);
			LogUtil.d(logTag, "Category Name in PurchaseVendorFragment Adapter"+category);

			View currentView = null;

			if (NullChecker.isNotNull(convertView)){
                currentView = convertView;
            }else {
				currentView = ((Activity) this.getContext())
						.getLayoutInflater().inflate(
								R.layout.purchase_list_item, parent, false);
			}
			
			TextView categoryTextView = (TextView) currentView
					.findViewById(R.id.category);
			categoryTextView.setText(category);

			View divider = currentView.findViewById(R.id.divider);
			divider.setVisibility(View.VISIBLE);

			ViewGroup vendorsContainer = (ViewGroup) currentView
					.findViewById(R.id.flowContainer);
			// Rows are recycled through convertView, so buttons left from a previous category are
			// removed before the new ones are added.
			vendorsContainer.removeAllViews();

			List<VendorTwo> vendorList = vendorDataService
					.getVendorsForCategory(vendorDataService
							.getCategoryIdByName(category));
			// The basket's name goes into every tag, so this relies on an active basket, which
			// refreshList checked before binding.
			Basket activeBasket = profileService.getActiveBasket();
			
			String vendorNames = "";

			for (VendorTwo vendor : vendorList) {
				// Do not show the banking vendor
				if (vendor.productCategoryId == 5) {
					LogUtil.d(logTag, "Ignoring banking vendor");
					continue;
				}
				vendorNames = vendorNames + ", " + vendor.name;

				ImageButton vendorLogo = getDefaultImageButton();
                // Always an empty string, stored at TAG_PRODUCT_ID.
                String productId = "";
				vendorLogo.setTag(new String[] {
						Integer.toString(vendor.id), category, vendor.name,
						activeBasket.name, productId,
						Integer.toString(vendor.toggle), vendor.toggleMessage });
				// The remote icon replaces the default logo set in getDefaultImageButton; a new
				// Handler is made for each logo on the thread running getView.
				externalImageLoader.load(vendorLogo, vendor.icon,
						new Handler());
				vendorsContainer.addView(vendorLogo);
			}

			return currentView;
		}

		/**
		 * Builds a transparent, wrap_content button for the flow layout and wires it to the shared
		 * vendorClickListener. The default logo shows until the remote icon loads, and the button
		 * is returned even if setting the default logo throws IOException.
		 */
		private ImageButton getDefaultImageButton() {
			ImageButton imageButton = new ImageButton(getContext());
			imageButton.setBackgroundColor(PurchaseVendorListFragment.this
					.getResources().getColor(android.R.color.transparent));

			DistributedFlowLayout.LayoutParams flowLayoutParams = new DistributedFlowLayout.LayoutParams(
					DistributedFlowLayout.LayoutParams.WRAP_CONTENT,
					DistributedFlowLayout.LayoutParams.WRAP_CONTENT);
			imageButton.setLayoutParams(flowLayoutParams);
			imageButton.setOnClickListener(vendorClickListener);

			try {
				externalImageLoader.setDefaultLogo(imageButton);
			} catch (IOException e) {
			}

			return imageButton;
		}
	}

	// OnClickListener
	View.OnClickListener vendorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View imageButton) {
			String[] tagData = (String[]) imageButton.getTag();

			// The tag stores numbers as strings, so the vendor id and toggle are parsed back to
			// int here.
			int vendorId = Integer.parseInt(tagData[TAG_VENDOR_ID]);
			String category = tagData[TAG_CATEGORY];

				int toggle =Integer.parseInt(tagData[TAG_VENDOR_TOGGLE]);
				String toggleMessage=tagData[TAG_VENDOR_TOGGLE_MESSAGE];
				// A toggle of 1 opens the purchase screen. Any other value shows the vendor's
				// toggle message in a failure dialog instead, for example 0 shows the message and
				// starts nothing.
				if(toggle==1)
				{
					LogUtil.d(logTag, "You just chose " + vendorId
							+ " for category " + category + ". Debug: Vendor Name: "
							+ tagData[2] + ", Basket Name: " + tagData[3]);

					// Note down the visit of this vendor for this category
					vendorDataService.registerRecentUse(vendorId, category);

					Intent intent = new Intent(getActivity(),
							PurchaseActivity.class);
					// PurchaseActivity receives the vendor id as an int extra and the category
					// name as a String extra.
					intent.putExtra("vendorId", vendorId);
					intent.putExtra("category", category);

					startActivity(intent);
				}
			   else
				{
					CommonUtil.showFailureDialog(null, getActivity(),profileService,
							false,toggleMessage);

				 }

		}
	};
	
	/**
	 * The whole list is rebuilt so every tag carries the new basket's name.
	 */
	@Override
	public void basketChanged() {
		refreshList();
	}

	/**
	 * Guards refreshList the same way as in the history fragment. It returns false before
	 * onViewCreated and whenever getView or getListView throws IllegalStateException.
	 */
	protected boolean isListViewAvailable() {
		boolean listViewAvailable = false;
		try { // If fragment is destroyed but not recreated, there will be no
			  // exception and NullChecker.isNotNull(getView()) will fail. However, if
			  // onDestroyView is called but nothing else, getView() will throw an
			  // exception and NullChecker.isNotNull(getView()) will not be executed
			  // as && is not evaluated when lhs of expression is false
			if (viewCreated && NullChecker.isNotNull(getView())
					&& NullChecker.isNotNull(getListView())) {
				listViewAvailable = true;
			}
		} catch (IllegalStateException e) {
			// In case we hit another case of fragment not being attached
			listViewAvailable = false;
		}

		return listViewAvailable;
	}
}
