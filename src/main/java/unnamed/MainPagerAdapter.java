/*
 * Feeds a ViewPager from two parallel lists supplied by the caller, one of fragments and one of
 * titles. setData swaps both lists in and tells the pager to refresh.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

// The main screen's tabs; only the current tab is resumed
public class MainPagerAdapter extends FragmentPagerAdapter {

    public List<Fragment> fragments = new ArrayList<>();
    public List<String> titles = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        // This behaviour keeps off-screen tabs no further than STARTED. A tab's onResume, such as
        // MoreFragment's reload, therefore runs when that tab becomes current.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * The two lists must match in length and position. getCount uses the fragments list alone, so
     * a shorter titles list makes getPageTitle throw.
     */
    public void setData(List<Fragment> fragments, List<String> titles) {
        this.fragments = fragments;
        this.titles = titles;
        notifyDataSetChanged();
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
}
