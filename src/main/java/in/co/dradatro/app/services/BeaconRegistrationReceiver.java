/*
 * Calls CommonUtil.setBeaconAlarm with 300000 for every broadcast it receives, whatever the
 * intent's action.
 */
package in.co.dradatro.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.co.dradatro.app.util.CommonUtil;

public class BeaconRegistrationReceiver extends BroadcastReceiver {
    public static final String LS = BeaconRegistrationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        CommonUtil.setBeaconAlarm(context, 300000L);
    }
}
