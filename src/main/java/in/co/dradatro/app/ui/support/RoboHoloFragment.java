/*
 * Injects a fragment with its activity's RoboGuice injector: plain members in onCreate, and
 * @InjectView fields once its view exists. It also opens an analytics session in onCreate and
 * closes one in onDestroyView. The host activity must be a RoboGuice context, such as
 * RoboHoloActivity.
 */
package in.co.dradatro.app.ui.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import in.co.dradatro.app.util.FlurryHelper;

import roboguice.RoboGuice;

public class RoboHoloFragment extends Fragment {

    /**
     * Members are injected in onCreate, views once the fragment's view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryHelper.onStartSession(getActivity());
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned the view, so view-injected fields are null before
        // this point.
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);
    }

    @Override
    public void onDestroyView() {
        // The session is ended before super.onDestroyView, while getActivity still returns the
        // host.
        FlurryHelper.onEndSession(getActivity());
        super.onDestroyView();
    }

}
