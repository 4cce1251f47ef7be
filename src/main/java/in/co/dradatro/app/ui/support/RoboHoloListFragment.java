/*
 * A support ListFragment that starts a FlurryHelper session when created and ends it when its view
 * is destroyed, and injects its non-view members through RoboGuice once super.onCreate has run.
 */
package in.co.dradatro.app.ui.support;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import in.co.dradatro.app.util.FlurryHelper;

import roboguice.RoboGuice;

public class RoboHoloListFragment extends ListFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryHelper.onStartSession(getActivity());
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public void onDestroyView() {
        FlurryHelper.onEndSession(getActivity());
        super.onDestroyView();
    }

}
