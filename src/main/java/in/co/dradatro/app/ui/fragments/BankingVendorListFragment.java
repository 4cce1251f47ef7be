/*
 * Shows the banking category as a list row filled with vendor icon buttons, where tapping a button
 * either opens BankingActivity for that vendor or shows that vendor's toggle message. refreshList
 * builds the adapter once onViewCreated runs, and again on each basketChanged call.
 * isListViewAvailable makes calls that arrive before the view exists do nothing. The adapter and
 * the click listener share one String[] tag layout, indexed by the TAG_ constants. An empty
 * category list is treated as an expired session, so the user sees a dialog and is logged out.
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
import in.co.dradatro.app.ui.BankingActivity;
import in.co.dradatro.app.ui.BasketChangeAware;
import in.co.dradatro.app.ui.layouts.DistributedFlowLayout;
import in.co.dradatro.app.ui.support.RoboHoloListFragment;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.ExternalImageLoader;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BankingVendorListFragment extends RoboHoloListFragment implements BasketChangeAware {

    /**
     * Positions inside the String[] tag built in getView; index 2 (vendor name) and index 3
     * (basket name) have no constant and are only logged.
     */
    private static final int TAG_VENDOR_ID = 0;
    private static final int TAG_CATEGORY = 1;
    private static final int TAG_PRODUCT_ID = 4;
    private static final int TAG_VENDOR_TOGGLE = 5;
    private static final int TAG_VENDOR_TOGGLE_MESSAGE = 6;

    /**
     * Log output from this class appears under PurchaseVendorListFragment's simple name.
     */
    private static final String LOG_TAG = PurchaseVendorListFragment.class.getSimpleName();

    @Inject
    private ProfileService profileService;

    @Inject
    private VendorDataService vendorDataService;

    @Inject
    private ExternalImageLoader externalImageLoader;

    /**
     * Set in onViewCreated and read by isListViewAvailable, so refreshList cannot touch the list
     * before the view is created.
     */
    private boolean viewCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        refreshList();
    }

    private void refreshList() {

        if (isListViewAvailable()) {
            Basket activeBasket = profileService.getActiveBasket();
            // With no active basket the method returns without touching the current adapter.
            if (NullChecker.isNotNull(activeBasket)) {
                // Copying into a new ArrayList lets the loop below remove entries without changing
                // the collection the service returned.
                List<String> categoryList = new ArrayList<String>(vendorDataService.getNewCategories());

                if (!categoryList.isEmpty()) {

                    // keep only the banking category (id 5)
                    for (int i = 0; i < categoryList.size(); i++) {

                        LogUtil.d(LOG_TAG, "All Category Name in PurchaseVendorFragment Adapter: " +  categoryList.get(i));
                        int categoryIdByName = vendorDataService.getCategoryIdByName(categoryList.get(i));
                        LogUtil.d(LOG_TAG, "category Name " + categoryList.get(i) + "with id " + categoryIdByName);
                        if( categoryIdByName != 5) {
                            // After a removal the next element shifts into index i, so i-- makes
                            // the loop recheck it; for [A, B] with A removed, B moves to 0 and i
                            // returns to 0.
                            categoryList.remove(i);
                            i--;
                        }
                    }

                    ArrayAdapter<String> arrayAdapter = new CustomArrayAdapter(getActivity(), R.layout.purchase_list_item, categoryList);
                    getListView().setAdapter(arrayAdapter);
                } else {
                    LogUtil.d(LOG_TAG, "Session was destroyed.");
                    CommonUtil.showFailureDialogAndLogout(null, getActivity(), profileService, true, getActivity().getResources().getString(R.string.label_session_expired));
                }

            }
        }
    }

    View.OnClickListener vendorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The array comes from getView; indices 0, 5 and 6 are parsed here, and a non-numeric
            // id or toggle throws NumberFormatException.
            String[] tag = (String[]) v.getTag();
            int vendorId = Integer.parseInt(tag[TAG_VENDOR_ID]);
            String category = tag[TAG_CATEGORY];
            int vendorToggle = Integer.parseInt(tag[TAG_VENDOR_TOGGLE]);
            String vendorToggleMessage = tag[TAG_VENDOR_TOGGLE_MESSAGE];

            // Only a toggle of exactly 1 opens the vendor; any other value shows the vendor's
            // stored message instead.
            if(vendorToggle == 1) {
                LogUtil.d(LOG_TAG, "You just chose " + vendorId + " for category " + category + ". Debug: Vendor Name: " + tag[2] + ", Basket Name: " + tag[3]);
                vendorDataService.registerRecentUse(vendorId, category);

                Intent activityIntent = new Intent(getActivity(), BankingActivity.class);
                // BankingActivity receives the vendor as an int extra under the key "vendorId".
                activityIntent.putExtra("vendorId", vendorId);

                startActivity(activityIntent);
            } else {
                CommonUtil.showFailureDialog(null, getActivity(), profileService, false, vendorToggleMessage);
            }
        }
    };

    @Override
    public void basketChanged() {
        refreshList();
    }

    /**
     * Returns true only if the view was created and both getView and getListView are non-null; an
     * IllegalStateException from these calls yields false.
     */
    protected boolean isListViewAvailable() {
        boolean result = false;
        try {
            if (viewCreated && NullChecker.isNotNull(getView()) && NullChecker.isNotNull(getListView())) {
                result = true;
            }
        } catch (IllegalStateException e) {
            // ignore.
        }

        return result;
    }

    /**
     * Binds one category name per row and fills the row with one icon button per matching vendor.
     */
    public class CustomArrayAdapter extends ArrayAdapter<String> {

        private List<String> objects;

        public CustomArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String category = objects.get(position);
            LogUtil.d(LOG_TAG, "Category Name in PurchaseVendorFragment Adapter" +  category);
            View v;
            if (NullChecker.isNotNull(convertView)) {
                v = convertView;
            } else {
                // The cast relies on the context being an Activity, which holds because
                // refreshList passes getActivity().
                v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.purchase_list_item, parent, false);
            }

            TextView categoryLabel = (TextView) v.findViewById(R.id.category);
            // The category label and divider are hidden, so a row shows only the vendor icons.
            categoryLabel.setVisibility(View.GONE);
            v.findViewById(R.id.divider).setVisibility(View.GONE);

            ViewGroup flowContainer = (ViewGroup) v.findViewById(R.id.flowContainer);
            // A recycled convertView still holds buttons from its previous binding; without
            // clearing, icons would pile up on each rebind.
            flowContainer.removeAllViews();
            int categoryIdByName = vendorDataService.getCategoryIdByName(category);

            List<VendorTwo> vendors = vendorDataService.getVendorsForCategory(categoryIdByName);
            Basket activeBasket = profileService.getActiveBasket();
            String vendorsNames="";
            for (VendorTwo v1 : vendors) {
                // Vendors whose productCategoryId is not 5 are skipped, so only category-5 vendors
                // get buttons.
                if(v1.productCategoryId != 5) {
                    LogUtil.d(LOG_TAG, "Ignoring banking vendor");
                    continue;
                }
                vendorsNames=vendorsNames + ", "+v1.name;
               ImageButton ib = getDefaultImageButton();
                String productId="";
                // Order must match the TAG_ indices read in onClick; the product id slot is always
                // an empty string here.
                ib.setTag(new String[] { Integer.toString(v1.id), category, v1.name, activeBasket.name, productId, Integer.toString(v1.toggle), v1.toggleMessage});
                externalImageLoader.load(ib, v1.icon, new Handler());
                flowContainer.addView(ib);
            }

            return v;
        }

        /**
         * Builds a transparent, wrap-content button for the flow layout, wired to the shared
         * vendorClickListener, and tries to give it a default logo before the real icon loads; an
         * IOException just leaves it without one.
         */
        private ImageButton getDefaultImageButton() {
            ImageButton ib = new ImageButton(getContext());
            ib.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            DistributedFlowLayout.LayoutParams layoutParams = new DistributedFlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ib.setLayoutParams(layoutParams);
            ib.setOnClickListener(vendorClickListener);

            try {
                externalImageLoader.setDefaultLogo(ib);
            } catch (IOException ioe) {

            }
            return ib;
        }
    }

}
