/*
 * Runs a remote user search by name and shows the returned users as list rows. Only one search
 * runs at a time: its listener replaces the list on a result, invalidates it on null or an
 * exception, clears the running-request marker and then passes the outcome to the caller's
 * optional callback. The list is never null, because setData swaps null for an empty list.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.backend.rest.core.RestExecuteTask;
import hu.dalvotra.android.lire.ui.item.UserBasicItem;

import java.util.Collections;
import java.util.List;

public class UserSearchAdapter extends BaseAdapter {

	private List<FriendDataResponse> data;
	private Context context;
	/**
	 * Non-null while a search is in flight, which blocks new searches until the listener clears
	 * it.
	 */
	private RestExecuteTask runningRequest;

	public UserSearchAdapter(Context context) {
		data = Collections.emptyList();
		this.context = context;
		runningRequest = null;
	}

	public void search(String queryName, final RestCallFinishListener callback) {
		// A search requested while another is running is dropped, and its callback is never
		// invoked.
		if (runningRequest == null) {
			runningRequest = UserUtil.searchANGLUsers(queryName, new RestCallFinishListener() {
				@Override
				public void onFinish(Object result) {
					if (result != null) {
						setData(((FriendDataListResponse) result).elements);
					} else {
						notifyDataSetInvalidated();
					}

					// Cleared before the caller's callback runs, so that callback can start a new
					// search at once.
					runningRequest = null;

					if (callback != null) {
						callback.onFinish(result);
					}
				}

				@Override
				public void onException(Exception e) {
					notifyDataSetInvalidated();

					runningRequest = null;

					if (callback != null) {
						callback.onException(e);
					}
				}
			});
		}
	}

	private List<FriendDataResponse> preventNull(List<FriendDataResponse> data) {
		return data != null ? data : Collections.<FriendDataResponse> emptyList();
	}

	public void setData(List<FriendDataResponse> update) {
		this.data = preventNull(update);
		notifyDataSetChanged();
	}

	public void clearData() {
		setData(Collections.<FriendDataResponse> emptyList());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public FriendDataResponse getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		FriendDataResponse item = data.get(position);
		// Uses the element's hash code as the row id; a null element gives -1.
		return item != null ? item.hashCode() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = new UserBasicItem(context);
		}
		((UserBasicItem) convertView).displayFromUserData(getItem(position));
		return convertView;
	}
}
