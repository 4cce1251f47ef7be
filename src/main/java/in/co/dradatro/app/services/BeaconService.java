/*
 * Handles each queued intent on the IntentService worker thread and sends a profile beacon through
 * the injected ProfileService, but only when the device is online. If sendBeacon throws an
 * ApplicationException that reports an expired session, the beacon alarm is switched off by
 * passing -1. Any other ApplicationException is dropped without logging.
 */
package in.co.dradatro.app.services;

import android.content.Intent;

import com.google.inject.Inject;

import in.co.dradatro.app.core.ApplicationException;
import in.co.dradatro.app.util.CommonUtil;
import in.co.dradatro.app.util.LogUtil;

import roboguice.service.RoboIntentService;

public class BeaconService extends RoboIntentService {
    private static final String LS = BeaconService.class.getSimpleName();

    @Inject
    private ProfileService profileService;

    public BeaconService() {
        super(BeaconService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (CommonUtil.deviceIsOnline(getApplicationContext())) {
                LogUtil.d(LS, "Device is online. Requesting beacon from scheduled alarm");
                profileService.sendBeacon();
            } else {
                LogUtil.d(LS, "Device is not online. Skipping beacon request");
            }
        } catch (ApplicationException ae) {
            if (ae.hasSessionExpired()) {
                LogUtil.d(LS, "User session has expired. Disabling beacon");
                CommonUtil.setBeaconAlarm(this, -1);
            }
        }
    }
}
