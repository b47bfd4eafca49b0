/*
 * Picks the list adapter for a data source type and returns it cast to the element type the caller
 * asks for. Five network types share the basic user adapter, while follows, Facebook friends and
 * privates each get their own. Stream browse types split between a grid with a footer and one
 * without, and events, tags and broadcaster tags get their own adapters; the stream and event
 * adapters are built with their response type's LATEST_COMPARATOR.
 */
package hu.dalvotra.android.lire.ui.adapter.factory;

import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.adapter.BaseTypedAdapter;
import hu.dalvotra.android.lire.ui.adapter.BroadcasterTagAdapter;
import hu.dalvotra.android.lire.ui.adapter.BrowseEventPageAdapter;
import hu.dalvotra.android.lire.ui.adapter.BrowseStreamPageFooterGridAdapter;
import hu.dalvotra.android.lire.ui.adapter.BrowseStreamPageGridAdapter;
import hu.dalvotra.android.lire.ui.adapter.BrowseTagPageAdapter;
import hu.dalvotra.android.lire.ui.adapter.NetworksFriendAdapter;
import hu.dalvotra.android.lire.ui.adapter.NetworksMyCircleAdapter;
import hu.dalvotra.android.lire.ui.adapter.NetworksMyFollowsAdapter;
import hu.dalvotra.android.lire.ui.adapter.UserBasicAdapter;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class AdapterFactory {

	/**
	 * The type parameter is not checked against the data type, so the caller must request the
	 * element type the chosen adapter actually holds, or items fail a cast where they are used.
	 */
	public static <T> BaseTypedAdapter<T> createAdapter(DataType type, LireFragment fragment) {
		BaseTypedAdapter adapter = null;
		switch (type) {
			case NETWORKS_MY_FOLLOWERS:
			case NETWORKS_USER_FOLLOWERS:
			case NETWORKS_USER_FOLLOWS:
			case NETWORKS_MY_ECHOES_FROM:
			case NETWORKS_MY_ECHOES_FOR:
				adapter = new UserBasicAdapter(fragment);
				break;
			case NETWORKS_MY_FOLLOWS:
				adapter = new NetworksMyFollowsAdapter(fragment);
				break;
			case NETWORKS_MY_FACEBOOK_FRIENDS:
				adapter = new NetworksFriendAdapter(fragment);
				break;
			case NETWORKS_MY_PRIVATES:
				adapter = new NetworksMyCircleAdapter(fragment);
				break;
			case BROWSE_MOST_RECENT_STREAMS:
			case BROWSE_TOP_ECHOED_STREAMS:
			case BROWSE_TOP_VIEWED_STREAMS:
				adapter = new BrowseStreamPageFooterGridAdapter(fragment, StreamDataResponse.LATEST_COMPARATOR);
				break;
			case BROWSE_RECOMMENDED_STREAMS:
			case BROWSE_FOLLOWED_USERS_STREAMS:
			case BROWSE_EVENT_PAGE:
			case BROWSE_TAG_PAGE:
				adapter = new BrowseStreamPageGridAdapter(fragment, StreamDataResponse.LATEST_COMPARATOR);
				break;
			case BROWSE_EVENTS:
				adapter = new BrowseEventPageAdapter(fragment, EventDataResponse.LATEST_COMPARATOR);
				break;
			case BROWSE_TAGS:
				adapter = new BrowseTagPageAdapter(fragment);
				break;
			case BROADCASTER_TAGS:
				adapter = new BroadcasterTagAdapter(fragment);
				break;
			// Any DataType value not listed above throws a RuntimeException instead of returning
			// null.
			default: throw new RuntimeException("You forgot something...");
		}
		return (BaseTypedAdapter<T>) adapter;
	}
}
