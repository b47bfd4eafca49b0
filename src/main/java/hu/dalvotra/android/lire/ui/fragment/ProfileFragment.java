/*
 * Displays a user's profile and that user's streams. The user is either the one named by an int
 * extra in the host activity's intent or, by default, the current user. onAttach resolves userID
 * and isMe, and onCreateView binds views and listeners. The profile is reloaded through UserUtil
 * on each onResume, on each follow toggle, and on login finish after a login-required signal; the
 * callback fills every view in setUserData. The grid adapter is rebuilt on each load, as a
 * deletable adapter for the user's own profile and another type otherwise. A "START_WITH_POPUP"
 * intent extra triggers a single dialog and is then removed.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.NetworksActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileSettingsActivity;
import hu.dalvotra.android.lire.ui.adapter.BaseTypedAdapter;
import hu.dalvotra.android.lire.ui.adapter.DeletableStreamGridAdapter;
import hu.dalvotra.android.lire.ui.adapter.OtherUsersStreamGridAdapter;
import hu.dalvotra.android.lire.ui.core.ExpandableHeightGridView;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.ui.dialog.ProfileMyStreamClickFullscreenDialog;
import hu.dalvotra.android.lire.ui.dialog.ProfileSelectAnotherStreamDialog;
import hu.dalvotra.android.lire.ui.dialog.ProfileStreamNotAvailableDialog;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;

import java.util.List;

public class ProfileFragment extends LireFragment {

	private ProgressBar loadingProgress;

	private ImageView profileImg;
	private TextView name;
	private TextView place;
	private TextView mail;
	private TextView webpage;
	private TextView status;

	private TextView scoreCurrentValue;
	private TextView scoreBestValue;
	private TextView scorePromo;

	private TextView networkFollowingValue;
	private TextView networkFollowersValue;

	private TextView streamsTitle;

	private ExpandableHeightGridView streamsGrid;
	private BaseTypedAdapter<StreamDataResponse> streamsAdapter;

	private Button settingsBtn;
	private ImageView othersSettingsButton;

	private LireSwitch followSwitch;
	private ViewGroup liveNowLayout;

	/**
	 * Identifies the profile shown; a missing intent extra gives -1, which onAttach replaces with
	 * the current user's ID.
	 */
	private int userID;
	private boolean isMe;
	/**
	 * Last loaded profile, set by setUserData; null until the first successful load.
	 */
	private UserResponse user;

	/**
	 * Set by onLoginRequired so onLoginFinished reloads only after a login was asked for; nothing
	 * here resets it.
	 */
	private boolean isLoginRequired = false;

	private RestCallFinishListener getProfileCallback = new RestCallFinishListener() {

		@Override
		public void onFinish(Object result) {
			// A null result leaves the spinner visible; only a non-null result or an exception
			// hides it.
			if (result != null) {
				setUserData((UserResponse) result);
				loadingProgress.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onException(Exception e) {
			loadingProgress.setVisibility(View.INVISIBLE);
		}
	};

	private View.OnClickListener networksClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), NetworksActivity.class).putExtra(NetworksActivity.USER_ID, userID));
		}
	};

	private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Does nothing once the fragment is detached. Tapping your own stream opens an action
			// dialog, while tapping another user's stream plays it directly.
			if (getActivity() != null) {
				if (isMe) {
					showStreamDeleteDialog(position);
				} else {
					// CLEAR_TOP with SINGLE_TOP brings back an existing PlayerActivity in the
					// task, closing activities above it, instead of stacking a new one.
					startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra(PlayerActivity.STREAM_DATA, streamsAdapter.getItem(position)).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}
		}
	};

	private View.OnClickListener settingsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), ProfileSettingsActivity.class).putExtra(ProfileSettingsActivity.USER_ID, userID));
		}
	};

	private View.OnClickListener liveNowLayoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// getLiveStream returns the last stream that has not stopped, falling back to the
			// first; a null or empty list yields null and nothing opens.
			StreamDataResponse liveStream = getLiveStream(user.actualStreams);
			if (liveStream != null) {
				startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra(PlayerActivity.STREAM_DATA, liveStream).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}
	};

	private LireSwitch.OnUserChangedCheckedStateListener followChangeListener = new LireSwitch.OnUserChangedCheckedStateListener() {

		@Override
		public void onUserChangedCheckedState(boolean isChecked) {
			// Follow and unfollow pass a null callback, so loadUserData is issued without waiting
			// for their result.
			if (!isMe) {
				if (isChecked) {
					FollowingUtil.follow(userID, null);
					// Following while notifications are disabled in settings shows an alert.
					if (!SettingsUtil.isNotificationEnabled()) {
						LireDialogFactory.showSimpleAlertDialog(getActivity(), R.string.profile_follow_alert, null);
					}
				} else {
					FollowingUtil.unFollow(userID, null);
				}
				loadUserData();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		userID = activity.getIntent().getIntExtra(ProfileActivity.USER_ID, -1);

		if (userID == -1) {
			userID = UserUtil.getMyUserID();
		}

		// Fixed for the fragment's lifetime; it decides which profile call loadUserData makes and
		// how grid clicks behave.
		isMe = UserUtil.isMe(userID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_profil, container, false);

		loadingProgress = (ProgressBar) root.findViewById(R.id.loading_progress);

		profileImg = (ImageView) root.findViewById(R.id.thumbnail);
		name = (TextView) root.findViewById(R.id.user_name);
		name.setTypeface(getBoldTypeface());

		place = (TextView) root.findViewById(R.id.user_place);
		place.setTypeface(getBoldTypeface());

		mail = (TextView) root.findViewById(R.id.user_mail);
		mail.setTypeface(getRegularTypeface());

		webpage = (TextView) root.findViewById(R.id.user_webpage);
		webpage.setTypeface(getRegularTypeface());

		status = (TextView) root.findViewById(R.id.user_status);
		status.setTypeface(getRegularTypeface());

		scoreCurrentValue = (TextView) root.findViewById(R.id.score_current_value);
		scoreCurrentValue.setTypeface(getBoldTypeface());

		scoreBestValue = (TextView) root.findViewById(R.id.score_best_value);
		scoreBestValue.setTypeface(getBoldTypeface());

		networkFollowingValue = (TextView) root.findViewById(R.id.network_following_value);
		networkFollowingValue.setTypeface(getBoldTypeface());

		networkFollowersValue = (TextView) root.findViewById(R.id.network_followers_value);
		networkFollowersValue.setTypeface(getBoldTypeface());

		ViewGroup networksBar = (ViewGroup) root.findViewById(R.id.networks_layout);
		networksBar.setOnClickListener(networksClickListener);

		settingsBtn = (Button) root.findViewById(R.id.settings_btn);
		settingsBtn.setTypeface(getRegularTypeface());
		settingsBtn.setOnClickListener(settingsOnClickListener);

		streamsTitle = (TextView) root.findViewById(R.id.streams_title);
		streamsTitle.setTypeface(getBoldTypeface());

		scorePromo = (TextView) root.findViewById(R.id.score_promo);
		scorePromo.setTypeface(getRegularTypeface());

		streamsGrid = (ExpandableHeightGridView) root.findViewById(R.id.streams_grid);
		streamsGrid.setExpanded(true);

		streamsGrid.setOnItemClickListener(gridItemClickListener);

		followSwitch = (LireSwitch) root.findViewById(R.id.follow_switch);
		followSwitch.setOnUserChangedCheckedStateListener(followChangeListener);
		followSwitch.setTypeface(getRegularTypeface());

		othersSettingsButton = (ImageView) root.findViewById(R.id.others_settings_btn);
		othersSettingsButton.setOnClickListener(settingsOnClickListener);

		liveNowLayout = (ViewGroup) root.findViewById(R.id.live_now_layout);
		liveNowLayout.setOnClickListener(liveNowLayoutClickListener);

		TextView label = (TextView) root.findViewById(R.id.score_title);
		label.setTypeface(getBoldTypeface());

		label = (TextView) root.findViewById(R.id.score_current);
		label.setTypeface(getBoldTypeface());

		label = (TextView) root.findViewById(R.id.score_best);
		label.setTypeface(getBoldTypeface());

		label = (TextView) root.findViewById(R.id.network_title);
		label.setTypeface(getBoldTypeface());

		label = (TextView) root.findViewById(R.id.network_following);
		label.setTypeface(getRegularTypeface());

		label = (TextView) root.findViewById(R.id.network_followers);
		label.setTypeface(getRegularTypeface());

		label = (TextView) root.findViewById(R.id.live_now_text);
		label.setTypeface(getBoldTypeface());

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including returns from the settings and player activities
		// started here.
		loadUserData();
	}

	private void loadUserData() {
		// getProfileCallback hides the spinner again.
		loadingProgress.setVisibility(View.VISIBLE);
		if (isMe) {
			UserUtil.getMyProfile(getProfileCallback);
		} else {
			UserUtil.getUserProfile(userID, getProfileCallback);
		}
	}

	@Override
	public void onLoginFinished() {
		if (isLoginRequired) {
			loadUserData();
		}
	}

	@Override
	public void onLoginRequired() {
		isLoginRequired = true;
	}

	private void setUserData(UserResponse user) {
		this.user = user;
		// Branches on the loaded user's id, not on isMe; liveNowLayout's visibility is set only
		// for other users.
		if (UserUtil.isMe(user.id)) {
			followSwitch.setVisibility(View.INVISIBLE);
			othersSettingsButton.setVisibility(View.INVISIBLE);
			settingsBtn.setVisibility(View.VISIBLE);
			scorePromo.setVisibility(View.VISIBLE);
			streamsAdapter = new DeletableStreamGridAdapter(this);
		} else {
			settingsBtn.setVisibility(View.INVISIBLE);
			scorePromo.setVisibility(View.GONE);
			othersSettingsButton.setVisibility(View.VISIBLE);
			followSwitch.setSelected(user.followed);
			followSwitch.setVisibility(View.VISIBLE);
			// broadcast is a boxed Boolean, and null counts as not live.
			liveNowLayout.setVisibility((user.broadcast != null && user.broadcast) ? View.VISIBLE : View.GONE);
			streamsAdapter = new OtherUsersStreamGridAdapter(this);
		}

		if (user.avatarUrl != null) {
			ImageUtil.getInstance().displayImageUseCache(getActivity(), user.avatarUrl, profileImg);
		}

		// A null name or location is shown as empty text.
		name.setText(user.name != null ? user.name : "");
		place.setText(user.location != null ? user.location : "");

		// The email, website and statement rows are hidden when the value is null or empty.
		if (user.email != null && !user.email.isEmpty()) {
			mail.setText(user.email);
			mail.setVisibility(View.VISIBLE);
		} else {
			mail.setVisibility(View.GONE);
		}

		if (user.website != null && !user.website.isEmpty()) {
			webpage.setText(user.website);
			webpage.setVisibility(View.VISIBLE);
		} else {
			webpage.setVisibility(View.GONE);
		}

		if (user.statement != null && !user.statement.isEmpty()) {
			status.setText(user.statement);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
		}

		scoreCurrentValue.setText(String.valueOf(user.score));
		scoreBestValue.setText(String.valueOf(user.bestScore));

		networkFollowingValue.setText(String.valueOf(user.following));
		networkFollowersValue.setText(String.valueOf(user.followedBy));

		// A new adapter is set on each load, so the grid never keeps items from an earlier load.
		streamsGrid.setAdapter(streamsAdapter);

		// Removing the extra limits the popup to the first load after launch, so later resume
		// reloads do not show it again.
		boolean isStartWithPopup = isStartWithPopup();
		if (isStartWithPopup) {
			getActivity().getIntent().removeExtra("START_WITH_POPUP");
		}

		// If there are no streams, the title and grid are hidden and the popup reports that no
		// stream is available; otherwise the grid is filled and the popup offers another stream.
		if (user.actualStreams == null || user.actualStreams.size() == 0) {
			streamsTitle.setVisibility(View.GONE);
			streamsGrid.setVisibility(View.GONE);
			if (isStartWithPopup) {
				new ProfileStreamNotAvailableDialog(getActivity(), user.name).show();
			}
		} else {
			streamsTitle.setVisibility(View.VISIBLE);
			streamsGrid.setVisibility(View.VISIBLE);
			streamsAdapter.setData(user.actualStreams);
			if (isStartWithPopup) {
				new ProfileSelectAnotherStreamDialog(getActivity(), user.name).show();
			}
		}

	}

	/**
	 * Returns false when detached, when the activity has no intent, or when the extra is absent.
	 */
	private boolean isStartWithPopup() {
		boolean ret = false;
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = activity.getIntent();
			if (intent != null) {
				ret = intent.getBooleanExtra("START_WITH_POPUP", false);
			}
		}
		return ret;
	}

	/**
	 * Example: with stoppedAt values [5, null, 7, 0], index 1 and then index 3 replace the
	 * fallback, so the fourth stream is returned; with [5, 7] the first is returned. Index 0 is
	 * never tested.
	 */
	private StreamDataResponse getLiveStream(List<StreamDataResponse> streams) {
		StreamDataResponse ret = null;
		// A null or empty list returns null.
		if (streams == null || streams.size() == 0) {

		} else {
			// Falls back to the first stream; a later one that has not stopped takes precedence
			ret = streams.get(0);
			for (int i = 1; i < streams.size(); i++) {
				StreamDataResponse s = streams.get(i);
				if (s.stoppedAt == null || s.stoppedAt == 0) {
					ret = s;
				}
			}
		}
		return ret;
	}

	/**
	 * position is captured when the dialog is created, and the item is looked up again from the
	 * adapter when a button is clicked.
	 */
	private void showStreamDeleteDialog(final int position) {
		ProfileMyStreamClickFullscreenDialog dialog = new ProfileMyStreamClickFullscreenDialog(getActivity(), getBoldTypeface(), getRegularTypeface());
		dialog.setPlayClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StreamDataResponse data = streamsAdapter.getItem(position);
				startActivity(new Intent(getActivity(), PlayerActivity.class).putExtra(PlayerActivity.STREAM_DATA, data).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}

		});
		dialog.setDeleteClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final StreamDataResponse stream = streamsAdapter.getItem(position);
				// The stream is removed from the grid only after the delete call succeeds; on
				// failure an exception dialog appears and the item stays.
				BroadcastUtil.deleteStream(stream.id, new RestCallFinishListener() {

					@Override
					public void onFinish(Object result) {
						streamsAdapter.remove(stream);
					}

					@Override
					public void onException(Exception e) {
						LireDialogFactory.showExceptionDialog(getActivity(), e, null);
					}

				});
			}
		});
		dialog.show();
	}
}
