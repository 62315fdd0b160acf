package app.meter.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.m;

import java.util.List;

/**
 * Pages are the given fragments in list order. The list is kept, not copied.
 */
public class FragmentListPagerAdapter extends m {

    private List<Fragment> fragments;

    public FragmentListPagerAdapter(i_2 fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int d() {
        return this.fragments.size();
    }

    @Override
    public Fragment s(int position) {
        return this.fragments.get(position);
    }
}
