package in.co.dradatro.app.ui.support;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import in.co.dradatro.app.ui.fragments.DisplayAwareFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs in the order their fragments are added. A DisplayAwareFragment is told when its page
 * becomes the shown one and when another page replaces it.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private Object shown;
    private Object primary;

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        primary = object;
    }

    /** Tells the pages once the pager's fragment transaction has run, so a new page is created first. */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (primary != shown) {
            if (shown instanceof DisplayAwareFragment) {
                ((DisplayAwareFragment) shown).hiding();
            }
            shown = primary;
            if (primary instanceof DisplayAwareFragment) {
                ((DisplayAwareFragment) primary).displaying();
            }
        }
    }
}
