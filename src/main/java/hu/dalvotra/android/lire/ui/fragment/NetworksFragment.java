/*
 * Shows a paged view of a user's networks, choosing the page titles and the pager adapter by
 * whether the intent's user id means the current user. The title above the pager follows the
 * selected page through the indicator's page listener. An intent flag can open the own-networks
 * pager directly on its third page.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.ui.activity.NetworksActivity;
import hu.dalvotra.android.lire.ui.adapter.BasePagerAdapter;
import hu.dalvotra.android.lire.ui.adapter.factory.PagerAdapterDescriptor;
import hu.dalvotra.android.lire.ui.adapter.factory.PagerAdapterFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class NetworksFragment extends LireFragment {

    /**
     * Boolean intent extra; when true and the networks are the user's own, the pager opens at
     * index 2.
     */
    public static final String EXTRA_KEY_TO_FB_FRIENDS_PAGE = "TO_FB_FRIENDS";

    /**
     * Page titles indexed by pager position; onPageSelected indexes this array directly, so it
     * needs an entry for every page.
     */
    private String[] titles;
    private boolean isMyNetworks;

    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_networks, container, false);

        // Gives -1 when the intent carries no user id, which isMyNetworks treats as the current
        // user.
        final int userId = getActivity().getIntent().getIntExtra(NetworksActivity.USER_ID, -1);
        final int myId = UserUtil.getMyUserID();
        isMyNetworks = isMyNetworks(userId, myId);

        ViewPager pager = (ViewPager) layout.findViewById(R.id.pager);

        if(isMyNetworks) {
            titles = getActivity().getResources().getStringArray(R.array.networks_page_titles_my);
        } else {
            titles = getActivity().getResources().getStringArray(R.array.networks_page_titles_user);
        }

        title = (TextView) layout.findViewById(R.id.title);
        // The first title is set by hand because the page listener only reports later page
        // changes.
        title.setText(titles[0]);
        title.setTypeface(getBoldTypeface());

        final CirclePageIndicator circleIndicator = (CirclePageIndicator) layout.findViewById(R.id.indicator_circle);

        final PagerAdapterDescriptor descriptor;
        if(isMyNetworks) {
            descriptor = new PagerAdapterDescriptor(PagerAdapterFactory.PagerType.NETWORKS_MINE);
        } else {
            // Only the other-user pager is given the user id; the own-networks pager is built from
            // the type alone.
            descriptor = new PagerAdapterDescriptor(PagerAdapterFactory.PagerType.NETWORKS_USER).setUserId(userId);
        }
        BasePagerAdapter adapter = PagerAdapterFactory.createPagerAdapter(getChildFragmentManager(), descriptor);

        pager.setAdapter(adapter);

        // The indicator is attached to the pager starting at page 0, and the page listener is
        // registered on the indicator.
        circleIndicator.setViewPager(pager, 0);
        circleIndicator.setOnPageChangeListener(pageChangeListener);

        if(isMyNetworks && getActivity().getIntent().getBooleanExtra(EXTRA_KEY_TO_FB_FRIENDS_PAGE, false)) {
            // This runs after the listener is registered, so the title switches to the third entry
            // through onPageSelected.
            pager.setCurrentItem(2);
        }

        return layout;
    }

    private boolean isMyNetworks(int userId, int myId) {
        // For example, userId -1 gives true, userId 7 with myId 7 gives true, and userId 7 with
        // myId 3 gives false.
        return userId == -1 || userId == myId;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            title.setText(titles[position]);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };
}
