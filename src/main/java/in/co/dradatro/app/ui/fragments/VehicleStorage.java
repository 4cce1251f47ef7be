/*
 * Contract for objects that save their data when onSaveData is called.
 */
package in.co.dradatro.app.ui.fragments;

public interface VehicleStorage {

    public void onSaveData();
}
