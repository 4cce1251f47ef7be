/*
 * Holds the latest CustomerInfo passed to onResponse in memory, one instance for the app.
 * isInfoValid only tells whether one has arrived, and getInfo returns null until it has.
 */
package in.co.dradatro.app.services;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import in.co.dradatro.app.models.CustomerInfo;
import in.co.dradatro.app.util.NullChecker;

@Singleton
public class CustomerInfoService {
    private CustomerInfo customerInfo;
    private final Context context;

    @Inject
    public CustomerInfoService(Provider<Context> contextProvider) {
        this.context = contextProvider.get();
    }

    public void onResponse(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }

    public boolean isInfoValid(){
        return NullChecker.isNotNull(customerInfo);
    }

    public CustomerInfo getInfo(){
        return customerInfo;
    }
}
