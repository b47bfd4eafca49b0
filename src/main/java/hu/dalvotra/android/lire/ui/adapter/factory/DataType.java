/*
 * Names the kinds of list that DataSourceFactory can build; each constant selects one case of its
 * switch, which fixes the backend call, the element type and any descriptor id read.
 */
package hu.dalvotra.android.lire.ui.adapter.factory;

public enum DataType {
        NETWORKS_MY_FOLLOWERS,
        NETWORKS_MY_FOLLOWS,
        NETWORKS_MY_FACEBOOK_FRIENDS,
        NETWORKS_MY_ECHOES_FROM,
        NETWORKS_MY_ECHOES_FOR,
        NETWORKS_USER_FOLLOWERS,
        NETWORKS_USER_FOLLOWS,
        BROWSE_MOST_RECENT_STREAMS,
        BROWSE_RECOMMENDED_STREAMS,
        BROWSE_FOLLOWED_USERS_STREAMS,
        BROWSE_TOP_ECHOED_STREAMS,
        BROWSE_TOP_VIEWED_STREAMS,
        BROWSE_EVENTS,
        BROWSE_TAGS,
        BROWSE_EVENT_PAGE,
        BROWSE_TAG_PAGE,
        BROADCASTER_TAGS,
        NETWORKS_MY_PRIVATES
    }
