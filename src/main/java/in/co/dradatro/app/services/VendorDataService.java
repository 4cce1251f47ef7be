/*
 * Builds vendor and category lookups from data supplied by ProfileService and forwards most calls
 * to a VendorLookupInfo. ProfileService.setUserData calls onVendorDataCategory, which replaces the
 * lookup with one seeded from the session's baskets, indexes the categories and groups vendors by
 * category id. getVendorById searches the raw vendor list kept from that call, while the category,
 * product, basket and validation calls go to the lookup. The constructor also builds a lookup,
 * from whatever baskets the session holds at that moment, so these calls have a lookup to work on
 * before any vendor data arrives.
 */
package in.co.dradatro.app.services;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import in.co.dradatro.app.models.Basket;
import in.co.dradatro.app.models.ProductCategory;
import in.co.dradatro.app.models.ProductTwo;
import in.co.dradatro.app.models.Validators;
import in.co.dradatro.app.models.VendorTwo;
import in.co.dradatro.app.util.DeviceInfoProvider;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton. Retains vendors
 */
@Singleton
public class VendorDataService {
    private final Context context;
    private static final String logTag = VendorDataService.class.getSimpleName();

    private ProfileService profileService;

    private VendorLookupInfo vendorLookupInfo;
    /**
     * Vendor list from the last onVendorDataCategory call; null until then.
     */
    private List<VendorTwo> lastResult;
    /**
     * Set by onLogos and never read in this class.
     */
    private boolean logosAvailable = false;
    private DeviceInfoProvider deviceInfoProvider;

    @Inject
    public VendorDataService(Provider<Context> contextProvider,
                             ProfileService profileService, DeviceInfoProvider deviceInfoProvider) {
        this.context = contextProvider.get();
        this.profileService = profileService;
        this.deviceInfoProvider = deviceInfoProvider;
        // getBaskets returns an empty list when no session exists, so this works before login.
        vendorLookupInfo = new VendorLookupInfo(profileService.getBaskets());
    }



    public void registerRecentUse(int vendorId, String category) {
        LogUtil.d(logTag, "Recently used vendor registered: " + vendorId + "::" + category);
    }

    public boolean isVendorDataValid() {
        return NullChecker.isNotNull(vendorLookupInfo) && !vendorLookupInfo.isEmpty();
    }

    public void onVendorDataCategory(List<ProductCategory> productCategories,
                                     List<VendorTwo> vendors) {
        // Creates a fresh lookup, so anything added to the previous instance is no longer
        // reachable through this service.
        vendorLookupInfo = new VendorLookupInfo(profileService.getBaskets());
        vendorLookupInfo.createCategoryHashMap(productCategories);
        this.lastResult = vendors;
        // Groups vendors by comparing every vendor with every category; a vendor whose category id
        // matches none stays in lastResult, where getVendorById can still find it, but lands in no
        // group.
        for (ProductCategory productCategory : productCategories) {
            /* Collect the vendors with this category */
            List<VendorTwo> vendorsToUpdate = new ArrayList<>();
            for (VendorTwo vendor : vendors) {
                if(vendor.productCategoryId == productCategory.id) {
                    vendorsToUpdate.add(vendor);
                }
            }
            vendorLookupInfo.addVendorWithCategory(productCategory.id, vendorsToUpdate);
        }
    }

    /**
     * The caught NullPointerException covers lastResult being null before vendor data arrives;
     * null entries are skipped.
     */
    public VendorTwo getVendorById(int vendorId) {
        try {
            for (VendorTwo vendor : lastResult) {
                if(NullChecker.isNotNull(vendor) && vendor.id == vendorId) {
                    return vendor;
                }
            }
        } catch (NullPointerException e) {
            return null;
        }

        return null;
    }

    public List<VendorTwo> getVendorsForCategory(int productCategoryId) {
        List<VendorTwo> vendorsForCategory = vendorLookupInfo.getVendorsForCategory(productCategoryId);
        // Sorted by name before it is returned.
        Collections.sort(vendorsForCategory, new Comparator<VendorTwo>() {
            @Override
            public int compare(VendorTwo vendor1, VendorTwo vendor2) {
                return vendor1.name.compareTo(vendor2.name);
            }
        });
        return vendorsForCategory;
    }



    public int getCategoryIdByName(String categoryName) {
        return vendorLookupInfo.getCategoryIdByName(categoryName);
    }

    public List<String> getNewCategories() {
        return vendorLookupInfo.getNewCategories();
    }

    public void addProductToBasket(Basket activeBasket, ProductTwo productTwo) {
        vendorLookupInfo.addProductToBasket(activeBasket, productTwo);
    }

    public List<Basket> getAllBaskets() {
        return vendorLookupInfo.getAllBaskets();
    }

    public void onLogos() {
        logosAvailable = true;
    }

    public List<String> getBankingProductNames() {
        return vendorLookupInfo.getBankingProductNames();
    }

    public List<ProductTwo> getProductsForVendor(Basket activeBasket, Integer vendorId, String productNames) {
        // The vendor id is resolved through getVendorById, so an unknown id passes a null vendor
        // to the lookup.
        return vendorLookupInfo.getProductsForVendor(activeBasket, getVendorById(vendorId), productNames);
    }

    public void addValidationToProduct(int productId, Validators validators) {
        vendorLookupInfo.addValidationToProduct(productId, validators);
    }

    public List<Validators> getValidationsForProduct(int productId) {
        return vendorLookupInfo.getValidationsForProduct(productId);
    }

    public void removeValidators() {
        vendorLookupInfo.removeValidators();
    }

    public void clearBasketProducts() {
        vendorLookupInfo.clearBasketProducts();
    }

    public List<ProductTwo> getProductsInBasket(String basketName) {
        return vendorLookupInfo.getProductsInBasket(basketName);
    }

    public void addProduct(ProductTwo productTwo, Basket basket, VendorTwo vendor) {
        vendorLookupInfo.addProduct(productTwo, basket, vendor);
    }
}
