package hu.dalvotra.android.lire.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.dalvotra.android.lire.backend.ToplistUtil;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataListResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.fragment.ToplistPageFragment;
import hu.dalvotra.android.lire.ui.item.ToplistPageItem;

/**
 * This adapter is responsible for filling up the Toplist leader board with data.
 * 
 */
public class ToplistPageListAdapter extends BaseAdapter {

    /**
     * Period of the self-rescheduling poll.
     */
    private static final long REFRESH_INTERVAL_MILLISECONDS = 10000; // 10 sec
    /**
     * Minimum gap between two accepted follow responses.
     */
    private static final long BROADCAST_INTERVAL_RESTRICTION = 1000; // 1 sec

    /**
     * Set by refresh(), so refreshListener fires only once and only for a fetch the user asked
     * for.
     */
    private boolean isManualRefresh = false;

    private boolean isFirstRefresh = true;

    /**
     * Starts true, so the emptiness listener is first called only when data arrives non-empty.
     */
    private boolean wasEmpty = true;

    private Activity activity;
    private TopScoredUserDataListResponse userDataList;
    private ToplistPageFragment.ToplistType type;
    private ToplistPageFragment.ToplistType refreshedType;
    private Handler handler;
    private Runnable getUpdate;
    private long lastUpdate;

    private RestCallFinishListener callback;
    private RestCallFinishListener followCallback;

    private OnRefreshCompleteListener refreshListener;
    private OnEmptinessChangeListener emptinessChangeListener;
    private OnFirstRefreshCompleteListener firstRefreshListener;
    private OnFollowRefreshCompleteListener followRefreshCompleteListener;

    /**
     * Interface definition for a callback to be invoked when the list is refreshed.
     * 
     */
    public interface OnRefreshCompleteListener {
        /**
         * Called when the list was refreshed.
         * 
         */
        void onRefreshComplete();
    }

    /**
     * Interface definition for a callback to be invoked when the emptiness state of the list data provided by backend changes.
     * 
     */
    public interface OnEmptinessChangeListener {
        /**
         * Called when the emptiness state of the list data provided by backend changes.
         * 
         * @param empty
         */
        void onEmptinessChange(boolean empty);
    }

    /**
     * Interface definition for a callback to be invoked when the list is refreshed for the first time.
     * 
     */
    public interface OnFirstRefreshCompleteListener {
        /**
         * Called when the list was refreshed for the first time.
         * 
         */
        void onFirstRefreshComplete();
    }

    /**
     * Interface definition for a callback to be invoked when the list is refreshed for the other toplists.
     * 
     */
    public interface OnFollowRefreshCompleteListener {
        /**
         * Called when the list was refreshed.
         * 
         */
        void onFollowRefreshComplete(ToplistPageFragment.ToplistType type);
    }

    /**
     * @see OnFollowRefreshCompleteListener
     * @param onFollowRefreshCompleteListener
     */
    public void setOnFollowRefreshCompleteListener(OnFollowRefreshCompleteListener onFollowRefreshCompleteListener) {
        followRefreshCompleteListener = onFollowRefreshCompleteListener;
    }

    /**
     * @see OnRefreshCompleteListener
     * @param listener
     */
    public void setOnRefreshCompleteListener(OnRefreshCompleteListener listener) {
        refreshListener = listener;
    }

    /**
     * @see OnFirstRefreshCompleteListener
     * @param listener
     */
    public void setOnFirstRefreshCompleteListener(OnFirstRefreshCompleteListener listener) {
        firstRefreshListener = listener;
    }

    /**
     * @see OnEmptinessChangeListener
     * @param listener
     */
    public void setOnEmptinessChangeListener(OnEmptinessChangeListener listener) {
        emptinessChangeListener = listener;
    }

    /**
     * @see BaseAdapter for constructor usage
     * @param fragment
     * @param type
     *            toplist type
     */
    public ToplistPageListAdapter(LireFragment fragment, ToplistPageFragment.ToplistType type) {
        activity = fragment.getActivity();
        handler = new Handler();
        // type never changes. refreshedType is changed by refreshFollow and compared against type
        // in followCallback.
        this.type = type;
        refreshedType = type;

        followCallback = new RestCallFinishListener() {

            @Override
            public void onFinish(Object dataResponse) {
                long now = System.currentTimeMillis();
                // A response is taken only when the follow was requested from a different list
                // type and more than a second has passed since the last one taken. lastUpdate
                // starts at 0, so the first always passes. When two requests go out, a second
                // response arriving within that second is dropped.
                if (!refreshedType.equals(ToplistPageListAdapter.this.type)
                        && BROADCAST_INTERVAL_RESTRICTION < Math.abs(lastUpdate - now)) {
                    Log.d("refresh", "refresh: " + String.valueOf(ToplistPageListAdapter.this.type) + " " + now);
                    userDataList = (TopScoredUserDataListResponse) dataResponse;
                    notifyDataSetChanged();

                    // There is no null check here, so setOnFollowRefreshCompleteListener must be
                    // called before refreshFollow.
                    followRefreshCompleteListener.onFollowRefreshComplete(ToplistPageListAdapter.this.type);

                    lastUpdate = now;
                }
            }

            @Override
            public void onException(Exception e) {
                LireDialogFactory.showExceptionDialog(activity, e, null);
            }
        };

        callback = new RestCallFinishListener() {

            @Override
            public void onFinish(Object dataResponse) {
                // Every poll replaces the whole list; getCount treats a null response as empty.
                userDataList = (TopScoredUserDataListResponse) dataResponse;

                notifyDataSetChanged();

                if (refreshListener != null && isManualRefresh) {
                    refreshListener.onRefreshComplete();
                    isManualRefresh = false;
                }

                // Fires once per start. shutdown resets the flag, so it fires again after the next
                // fetch.
                if (isFirstRefresh && firstRefreshListener != null) {
                    firstRefreshListener.onFirstRefreshComplete();
                    isFirstRefresh = false;
                }

                // Only transitions are reported, and wasEmpty is updated only when a listener is
                // present.
                if (emptinessChangeListener != null && isEmptinessChanged()) {
                    boolean isEmpty = isDataEmpty();
                    emptinessChangeListener.onEmptinessChange(isEmpty);
                    wasEmpty = isEmpty;
                }
            }

            @Override
            public void onException(Exception e) {
                LireDialogFactory.showExceptionDialog(activity, e, null);
            }
        };

        // Each runnable fetches once and reposts itself every 10 s, so polling continues until
        // shutdown removes it. Any other type leaves getUpdate null.
        switch (type) {
        case WEEKLY_COUNTRY:
            getUpdate = new Runnable() {

                @Override
                public void run() {
                    ToplistUtil.getRecentCountryToplist(callback);
                    handler.postDelayed(this, REFRESH_INTERVAL_MILLISECONDS);
                }
            };
            break;
        case WEEKLY_GLOBAL:
            getUpdate = new Runnable() {

                @Override
                public void run() {
                    ToplistUtil.getRecentGlobalToplist(callback);
                    handler.postDelayed(this, REFRESH_INTERVAL_MILLISECONDS);
                }
            };
            break;
        case WEEKLY_FRIENDS:
            getUpdate = new Runnable() {

                @Override
                public void run() {
                    ToplistUtil.getRecentFriendsToplist(callback);
                    handler.postDelayed(this, REFRESH_INTERVAL_MILLISECONDS);
                }
            };
            break;
        case HALL_OF_FAME_GLOBAL:
            getUpdate = new Runnable() {

                @Override
                public void run() {
                    ToplistUtil.getAlltimeGlobalToplist(callback);
                    handler.postDelayed(this, REFRESH_INTERVAL_MILLISECONDS);
                }
            };
            break;
        default:
            break;
        }

        // The first fetch starts right away rather than after the interval.
        handler.post(getUpdate);
    }

    /**
     * Queries this adapter's own toplist again after a follow change on the listType list.
     * 
     * @param listType
     * 
     */
    public void refreshFollow(ToplistPageFragment.ToplistType listType) {

        // Recorded before the request goes out, so followCallback can compare it when the response
        // arrives.
        refreshedType = listType;
        // Each adapter fetches the list of its own type, the one its followCallback shows.
        switch (type) {
        case WEEKLY_COUNTRY:
            ToplistUtil.getRecentCountryToplist(followCallback);
            break;
        case WEEKLY_GLOBAL:
            ToplistUtil.getRecentGlobalToplist(followCallback);
            break;
        case WEEKLY_FRIENDS:
            ToplistUtil.getRecentFriendsToplist(followCallback);
            break;
        case HALL_OF_FAME_GLOBAL:
            ToplistUtil.getAlltimeGlobalToplist(followCallback);
            break;
        default:
            break;
        }
    }

    /**
     * @return true if the data provided by backend is empty (no leaders), false otherwise (not yet fetched or it has data)
     */
    private boolean isDataEmpty() {
        return getCount() == 0;
    }

    /**
     * @return true if the emptiness state of the toplist data provided by backend has changed since last update, false otherwise
     */
    private boolean isEmptinessChanged() {
        return wasEmpty != isDataEmpty();
    }

    @Override
    public int getCount() {
        // Zero until the first response arrives.
        return userDataList == null ? 0 : userDataList.elements.size();
    }

    @Override
    public Object getItem(int index) {
        return userDataList.elements.get(index);
    }

    @Override
    public long getItemId(int index) {
        return userDataList.elements.get(index).id.intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new ToplistPageItem(activity, type);
        }

        ToplistPageItem item = (ToplistPageItem) convertView;
        // The row position is passed along with the entry and this adapter's list type.
        ToplistPageItem.ToplistItemData data = new ToplistPageItem.ToplistItemData(userDataList.elements.get(position), position, type);
        item.displayFromTopListItemData(data);

        return convertView;
    }

    /**
     * Refreshes the list immediately.
     * 
     */
    public void refresh() {
        // Removing the pending run first keeps a single polling cycle; the immediate run schedules
        // the next one 10 s later.
        handler.removeCallbacks(getUpdate);
        isManualRefresh = true;
        handler.post(getUpdate);
    }

    /**
     * Stops automatic refreshing of the list.
     * 
     */
    public void shutdown() {
        handler.removeCallbacks(getUpdate);
        // Re-arms the first-refresh listener for a later start.
        isFirstRefresh = true;
    }
}
