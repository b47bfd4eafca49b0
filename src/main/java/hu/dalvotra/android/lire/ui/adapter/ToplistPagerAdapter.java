/*
 * Builds the four pages of a toplist pager up front, one fragment per toplist type, and returns
 * them by position. The constructor tags each page with its type through a serialized
 * "TOPLIST_TYPE" argument, so the page at position i carries getType(i).
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import hu.dalvotra.android.lire.ui.fragment.ToplistPageFragment;
import hu.dalvotra.android.lire.ui.fragment.ToplistPageFragment.ToplistType;

import java.util.ArrayList;
import java.util.List;

public class ToplistPagerAdapter extends FragmentPagerAdapter {

	private static final int PAGE_COUNT = 4;

	private List<ToplistPageFragment> data;

	public ToplistPagerAdapter(FragmentManager fm) {
		super(fm);
		// Pages are created once and kept here for the adapter's lifetime, so getItem hands back
		// the same fragment instance for a given position.
		data = new ArrayList<ToplistPageFragment>(PAGE_COUNT);
		for (int i = 0; i < PAGE_COUNT; i++) {
			ToplistPageFragment page = new ToplistPageFragment();
			Bundle arguments = new Bundle();
			arguments.putSerializable("TOPLIST_TYPE", getType(i));
			page.setArguments(arguments);
			data.add(page);
		}
	}

	@Override
	public Fragment getItem(int location) {
		return data.get(location);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	/**
	 * Maps 0 to weekly global, 1 to weekly country, 2 to weekly friends and 3 to hall-of-fame
	 * global; any other position leaves the result null.
	 */
	private ToplistType getType(int position) {
		ToplistType type = null;
		switch (position) {
			case 0:
				type = ToplistType.WEEKLY_GLOBAL;
				break;
			case 1:
				type = ToplistType.WEEKLY_COUNTRY;
				break;
			case 2:
				type = ToplistType.WEEKLY_FRIENDS;
				break;
			case 3:
				type = ToplistType.HALL_OF_FAME_GLOBAL;
				break;
		}
		return type;
	}
}
