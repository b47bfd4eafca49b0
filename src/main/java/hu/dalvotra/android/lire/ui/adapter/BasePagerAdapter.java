package hu.dalvotra.android.lire.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;

import java.util.List;

/**
 * Pages over a fixed list of fragments built by PagerAdapterFactory, in list order. Titles are
 * kept by the hosting fragments, not here.
 */
public class BasePagerAdapter extends FragmentPagerAdapter {

    private List<BaseAdapterFragment<?>> data;

    public BasePagerAdapter(FragmentManager fm, List<BaseAdapterFragment<?>> data) {
        super(fm);
        this.data = data;
    }

    @Override
    public Fragment getItem(int location) {
        return data.get(location);
    }

    @Override
    public int getCount() {
        return data.size();
    }
}
