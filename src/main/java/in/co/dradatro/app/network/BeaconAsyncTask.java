/*
 * A roboguice SafeAsyncTask whose background call does no work and yields null.
 */
package in.co.dradatro.app.network;

import roboguice.util.SafeAsyncTask;

public class BeaconAsyncTask extends SafeAsyncTask<Boolean> {
    @Override
    public Boolean call() throws Exception {
        return null;
    }
}
