/*
 * Shows one toplist, chosen by the TOPLIST_TYPE argument, in a pull-to-refresh list backed by
 * ToplistPageListAdapter. onCreateView only looks up views, while onStart builds the adapter,
 * wires the list and adapter listeners and registers a follow-change receiver, and onStop undoes
 * that work, so the views must exist before onStart runs. Adapter callbacks drive three views: the
 * progress overlay, the empty-toplist text and an invite panel shown while the list holds few
 * rows. A follow-change broadcast for a different toplist type shows the overlay again, and it
 * stays until the adapter reports a follow refresh for this fragment's own type.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.ui.activity.NetworksActivity;
import hu.dalvotra.android.lire.ui.adapter.ToplistPageListAdapter;
import hu.dalvotra.android.lire.ui.core.LireFragment;

public class ToplistPageFragment extends LireFragment {

	public static enum ToplistType {
		WEEKLY_GLOBAL, WEEKLY_COUNTRY, WEEKLY_FRIENDS, HALL_OF_FAME_GLOBAL;

		/**
		 * Only the three weekly types count as recent, so HALL_OF_FAME_GLOBAL returns false.
		 */
		public boolean isRecent() {
			return this == WEEKLY_GLOBAL || this == WEEKLY_COUNTRY
					|| this == WEEKLY_FRIENDS;
		}
	}

	public static final String INTENT_ACTION_FOLLOW_CHANGE = "follow_change";
	public static final String TOPLIST_TYPE = "TOPLIST_TYPE";

	/**
	 * Row count below which the invite panel shows: with 3 rows it is visible, with 4 or more it
	 * is gone.
	 */
	private static final int MASS_DRIVER_THRESHOLD = 4;
	private PullToRefreshListView list;
	private RelativeLayout progressLayout;

	private TextView noToplist;

	private ToplistPageListAdapter adapter;
	private ViewGroup massDriverLayout;
	private ToplistType selfType;

	/**
	 * Opens NetworksActivity for the current user's id with EXTRA_KEY_TO_FB_FRIENDS_PAGE set to
	 * true.
	 */
	private View.OnClickListener massInviteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), NetworksActivity.class);
			intent.putExtra(NetworksActivity.USER_ID, UserUtil.getMyUserID());
			intent.putExtra(NetworksFragment.EXTRA_KEY_TO_FB_FRIENDS_PAGE, true);
			startActivity(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_toplist_page, container,
				false);
		list = (PullToRefreshListView) view.findViewById(R.id.list);

		progressLayout = (RelativeLayout) view
				.findViewById(R.id.progress_layout);
		noToplist = (TextView) view.findViewById(R.id.no_current_toplist);
		massDriverLayout = (ViewGroup) view.findViewById(R.id.mass_driver);
		TextView massFirstText = (TextView) view
				.findViewById(R.id.mass_first_text);
		massFirstText.setTypeface(getBoldTypeface());
		TextView massSecondText = (TextView) view
				.findViewById(R.id.mass_second_text);
		massSecondText.setTypeface(getBoldTypeface());

		Button massInviteButton = (Button) view
				.findViewById(R.id.mass_invite_button);
		massInviteButton.setTypeface(getRegularTypeface());
		massInviteButton.setOnClickListener(massInviteClickListener);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Needs an arguments bundle holding TOPLIST_TYPE; without a bundle this line throws, and a
		// missing key leaves selfType null for the follow callbacks that dereference it.
		selfType = (ToplistType) getArguments()
				.getSerializable(TOPLIST_TYPE);
		// A fresh adapter is built on every start, because onStop shuts the previous one down.
		adapter = new ToplistPageListAdapter(this, selfType);
		list.getRefreshableView().setAdapter(adapter);
		list.setOnRefreshListener(refreshListener);
		adapter.setOnRefreshCompleteListener(refreshCompleteListener);
		adapter.setOnFirstRefreshCompleteListener(firstRefreshCompleteListener);
		adapter.setOnEmptinessChangeListener(emptinessChangeListener);
		adapter.setOnFollowRefreshCompleteListener(followRefreshCompleteListener);
		// Paired with the unregister in onStop, so follow broadcasts are handled only between
		// start and stop.
		followReceiver = new FollowReceiver();
		getActivity().registerReceiver(followReceiver,
				new IntentFilter(INTENT_ACTION_FOLLOW_CHANGE));
	}

	@Override
	public void onStop() {
		adapter.shutdown();
		// The overlay is shown again so that the next start displays it until the new adapter
		// reports its first refresh.
		progressLayout.setVisibility(View.VISIBLE);
		getActivity().unregisterReceiver(followReceiver);
		super.onStop();
	}

	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			adapter.refresh();
		}
	};

	private ToplistPageListAdapter.OnFollowRefreshCompleteListener followRefreshCompleteListener = new ToplistPageListAdapter.OnFollowRefreshCompleteListener() {

		@Override
		public void onFollowRefreshComplete(ToplistType type) {
			// Hides the overlay only when the finished follow refresh is for this fragment's own
			// type, undoing what FollowReceiver showed for other types.
			if (progressLayout.getVisibility() == View.VISIBLE
					&& selfType.equals(type)) {
				progressLayout.setVisibility(View.INVISIBLE);
			}

		}
	};

	private ToplistPageListAdapter.OnRefreshCompleteListener refreshCompleteListener = new ToplistPageListAdapter.OnRefreshCompleteListener() {
		@Override
		public void onRefreshComplete() {
			// Ends the pull-to-refresh spinner that refreshListener started via adapter.refresh().
			list.onRefreshComplete();
			handleMassLayoutVisibility();
		}
	};

	private ToplistPageListAdapter.OnFirstRefreshCompleteListener firstRefreshCompleteListener = new ToplistPageListAdapter.OnFirstRefreshCompleteListener() {
		@Override
		public void onFirstRefreshComplete() {
			// The first load hides the overlay with GONE, while follow refreshes only make it
			// INVISIBLE.
			progressLayout.setVisibility(View.GONE);
			handleMassLayoutVisibility();
		}
	};

	private ToplistPageListAdapter.OnEmptinessChangeListener emptinessChangeListener = new ToplistPageListAdapter.OnEmptinessChangeListener() {

		@Override
		public void onEmptinessChange(boolean isEmpty) {
			if (isEmpty) {
				noToplist.setVisibility(View.VISIBLE);
			} else {
				noToplist.setVisibility(View.GONE);
			}
			handleMassLayoutVisibility();
		}
	};

	private void handleMassLayoutVisibility() {
		// While no adapter has been built yet, the panel is hidden rather than shown.
		if (adapter != null
				&& adapter.getCount() < MASS_DRIVER_THRESHOLD) {
			massDriverLayout.setVisibility(View.VISIBLE);
		} else {
			massDriverLayout.setVisibility(View.GONE);
		}
	}

	private class FollowReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				// Expects the broadcast to carry extras, and a null getExtras() throws here.
				ToplistType receivedType = (ToplistType) intent.getExtras()
						.getSerializable(TOPLIST_TYPE);
				adapter.refreshFollow(receivedType);
				// A null or different received type counts as foreign, so the overlay shows until
				// the matching follow refresh completes.
				if (!selfType.equals(receivedType)) {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Assigned in onStart, so it is null until the fragment first starts.
	 */
	private FollowReceiver followReceiver;

}
