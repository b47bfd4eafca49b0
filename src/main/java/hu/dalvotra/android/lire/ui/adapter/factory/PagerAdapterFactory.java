/*
 * Builds view-pager adapters for the networks and browse screens. createPagerAdapter switches on
 * the descriptor's type and creates one fragment per tab. Each fragment goes through
 * setupFragment, which stores that tab's data source descriptor and feature configuration in the
 * fragment's arguments bundle. The ordered fragment list is then handed to BasePagerAdapter. The
 * nested page classes differ only in the item type they show, the comparators they supply for
 * sorting and the activity they open when an item is clicked.
 */
package hu.dalvotra.android.lire.ui.adapter.factory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.TagUtil;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.ui.activity.EventActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.TagActivity;
import hu.dalvotra.android.lire.ui.adapter.BasePagerAdapter;
import hu.dalvotra.android.lire.ui.fragment.BrowseStreamPageSwitcherFragment;
import hu.dalvotra.android.lire.ui.fragment.NetworksFriendPageFragment;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;
import hu.dalvotra.android.lire.ui.fragment.base.FeatureConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PagerAdapterFactory {

    private PagerAdapterFactory() {
    }

    /**
     * Returns null for any descriptor type other than the three handled cases, so callers must
     * check the result. The order of the add calls in each case is the order in which the pages
     * reach the adapter.
     */
    public static BasePagerAdapter createPagerAdapter(FragmentManager fm, PagerAdapterDescriptor descriptor) {

        BasePagerAdapter adapter = null;
        List<BaseAdapterFragment<?>> data;
        switch (descriptor.getType()) {

            // Own networks: six lists of the current user, each with its own empty-screen text.
            // The Facebook friends page uses a custom layout whose list view has the id list,
            // instead of a stock view type.
            case NETWORKS_MINE:
                data = new ArrayList<BaseAdapterFragment<?>>(5);
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_MY_FOLLOWERS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_followers).build()));
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_MY_FOLLOWS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_follows).build()));
                data.add(setupFragment(new NetworksFriendPageFragment(), new DataSourceDescriptor(DataType.NETWORKS_MY_FACEBOOK_FRIENDS), new FeatureConfiguration.Builder(new FeatureConfiguration.CustomContentDescriptor(R.layout.fragment_networks_page_friends, R.id.list)).setEmptyScreenStringRes(R.string.networks_no_facebook_friends).build()));
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_MY_PRIVATES), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_private).build()));
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_MY_ECHOES_FROM), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_echoes_from).build()));
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_MY_ECHOES_FOR), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_echoes_for).build()));
                adapter = new BasePagerAdapter(fm, data);
                break;

            // Another user's networks: the same followers and follows lists, but each data source
            // descriptor carries the user id from the pager descriptor, so the lists are loaded
            // for that user.
            case NETWORKS_USER:
                data = new ArrayList<BaseAdapterFragment<?>>(2);
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_USER_FOLLOWERS).setUserId(descriptor.getUserId()), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_followers).build()));
                data.add(setupFragment(new UserListPage(), new DataSourceDescriptor(DataType.NETWORKS_USER_FOLLOWS).setUserId(descriptor.getUserId()), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.networks_no_follows).build()));
                adapter = new BasePagerAdapter(fm, data);
                break;
            // Browse: seven pages. The two switcher page classes take shared static configurations
            // from BrowseStreamPageSwitcherFragment. The grid and event pages build their own
            // configurations with auto refresh, pull to refresh and latest-or-closest sorting. The
            // top echoed and top viewed pages use the same class and configuration and differ only
            // in their data type.
            case BROWSE:
                data = new ArrayList<BaseAdapterFragment<?>>(6);
                data.add(setupFragment(new LatestClosestSwitcherPage(), new DataSourceDescriptor(DataType.BROWSE_MOST_RECENT_STREAMS), BrowseStreamPageSwitcherFragment.configurationClosest));
                data.add(setupFragment(new StreamGridPage(), new DataSourceDescriptor(DataType.BROWSE_RECOMMENDED_STREAMS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.GRID).setEmptyScreenStringRes(R.string.browse_no_current_streams).hasAutoRefresh(true).hasMassDriver(true).hasPullToRefresh(true).setMassDriverThreshold(7).setSortType(FeatureConfiguration.SortType.LATEST_CLOSEST).build()));
                data.add(setupFragment(new StreamGridPage(), new DataSourceDescriptor(DataType.BROWSE_FOLLOWED_USERS_STREAMS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.GRID).setEmptyScreenStringRes(R.string.browse_no_current_streams).hasAutoRefresh(true).hasMassDriver(true).hasPullToRefresh(true).setMassDriverThreshold(7).setSortType(FeatureConfiguration.SortType.LATEST_CLOSEST).build()));
                data.add(setupFragment(new EchoesSwitcherPage(), new DataSourceDescriptor(DataType.BROWSE_TOP_ECHOED_STREAMS), BrowseStreamPageSwitcherFragment.configurationEchoes));
                data.add(setupFragment(new EchoesSwitcherPage(), new DataSourceDescriptor(DataType.BROWSE_TOP_VIEWED_STREAMS), BrowseStreamPageSwitcherFragment.configurationEchoes));
                data.add(setupFragment(new EventListPage(), new DataSourceDescriptor(DataType.BROWSE_EVENTS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.browse_no_current_events).hasAutoRefresh(true).hasMassDriver(true).hasPullToRefresh(true).setMassDriverThreshold(7).setSortType(FeatureConfiguration.SortType.LATEST_CLOSEST).build()));
                data.add(setupFragment(new TagListPage(), new DataSourceDescriptor(DataType.BROWSE_TAGS), new FeatureConfiguration.Builder(FeatureConfiguration.ViewType.LIST).setEmptyScreenStringRes(R.string.browse_no_current_streams).build()));
                adapter = new BasePagerAdapter(fm, data);
                break;

            default:
                break;
        }

        return adapter;

    }

    /**
     * Attaches the data source and the feature configuration to a newly created fragment as
     * parcelables, so they survive the fragment being recreated from its saved arguments. Any code
     * that reads these arguments must use exactly these key strings. Arguments are set here,
     * before the fragment is added to a manager, because Android throws when arguments are set on
     * a fragment that is already active.
     */
    private static BaseAdapterFragment<?> setupFragment(BaseAdapterFragment<?> fragment, DataSourceDescriptor dsDescriptor, FeatureConfiguration configuration) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("DATA_SOURCE_DESCRIPTOR", dsDescriptor);
        arguments.putParcelable("KEY_FEATURE_CONFIGURATION", configuration);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A named page class: the support library adds only public static fragment classes.
     */
    public static class UserListPage extends BaseAdapterFragment<BasicUserDataResponse> {
    }

    /**
     * A named page class: the support library adds only public static fragment classes.
     */
    public static class LatestClosestSwitcherPage extends BrowseStreamPageSwitcherFragment {
        /**
         * The switcher's first sort order is by recency and its second by distance, using the
         * comparators defined on StreamDataResponse.
         */
        @Override
        public Comparator<StreamDataResponse> getSortFirstComparator() {
            return StreamDataResponse.LATEST_COMPARATOR;
        }

        @Override
        public Comparator<StreamDataResponse> getSortSecondComparator() {
            return StreamDataResponse.CLOSEST_COMPARATOR;
        }
    }

    /**
     * A named page class: the support library adds only public static fragment classes.
     */
    public static class StreamGridPage extends BaseAdapterFragment<StreamDataResponse> {
        /**
         * Opens the player for the tapped stream and passes the whole stream object as an extra.
         * With CLEAR_TOP and SINGLE_TOP, an existing PlayerActivity in the task is brought forward
         * and receives the intent in onNewIntent, instead of a second instance being stacked.
         */
        @Override
        public void onItemClicked(StreamDataResponse item) {
            startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra(PlayerActivity.STREAM_DATA, item).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }

        @Override
        public Comparator<StreamDataResponse> getSortFirstComparator() {
            return StreamDataResponse.LATEST_COMPARATOR;
        }

        @Override
        public Comparator<StreamDataResponse> getSortSecondComparator() {
            return StreamDataResponse.CLOSEST_COMPARATOR;
        }
    }

    /**
     * A named page class: the support library adds only public static fragment classes.
     */
    public static class EchoesSwitcherPage extends BrowseStreamPageSwitcherFragment {
        /**
         * Only the second sort order is replaced, by the echoes comparator; the first is inherited
         * from BrowseStreamPageSwitcherFragment.
         */
        @Override
        public Comparator<StreamDataResponse> getSortSecondComparator() {
            return StreamDataResponse.ECHOES_COMPARATOR;
        }
    }

    /**
     * A named page class: the support library adds only public static fragment classes.
     */
    public static class EventListPage extends BaseAdapterFragment<EventDataResponse> {
        /**
         * Only the event id is passed, under the plain key EVENT_ID, so EventActivity must read it
         * by that same string. The flags reuse an existing EventActivity, as they do for streams.
         */
        @Override
        public void onItemClicked(EventDataResponse item) {
            startActivity(new Intent(getActivity(), EventActivity.class).putExtra("EVENT_ID", item.id).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }

        @Override
        public Comparator<EventDataResponse> getSortFirstComparator() {
            return EventDataResponse.LATEST_COMPARATOR;
        }

        @Override
        public Comparator<EventDataResponse> getSortSecondComparator() {
            return EventDataResponse.CLOSEST_COMPARATOR;
        }
    }

    /**
     * A named page class: the support library adds only public static fragment classes.
     */
    public static class TagListPage extends BaseAdapterFragment<TagResponse> {
        /**
         * Copies the tag's id and name into a TagUtil.TagData, the form TagActivity receives under
         * TAG_DATA.
         */
        @Override
        public void onItemClicked(TagResponse item) {
            TagUtil.TagData tagData = new TagUtil.TagData(item.id, item.name);
            startActivity(new Intent(getActivity(), TagActivity.class).putExtra(TagActivity.TAG_DATA, tagData).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    /**
     * Selects which set of pages createPagerAdapter builds; NETWORKS_USER also reads a user id
     * from the descriptor.
     */
    public static enum PagerType {
        NETWORKS_MINE, NETWORKS_USER, BROWSE
    }
}
