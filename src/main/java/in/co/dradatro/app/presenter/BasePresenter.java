/*
 * Presenter contract for screens that load a vendor's customer products, with the needed services
 * passed on every call.
 */
package in.co.dradatro.app.presenter;

import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.util.DeviceInfoProvider;

public interface BasePresenter {

    void callCustomerProductsApi(int vendorId, ProfileService profileService, DeviceInfoProvider deviceInfoProvider,
                                 VendorDataService vendorDataService);

}
