/*
 * Shows a user's profile together with four switches for the viewer's relation to that user.
 * onAttach takes the user ID from the activity intent and falls back to the current user's ID.
 * Every onResume reloads the profile with a spinner, and the callback sets the name, avatar and
 * switch states. The follow and notification switches are enabled only when user.followed is set,
 * and the follower switch only when user.follows is set. Each switch listener sends one REST call
 * for its setting; success is ignored, failure shows a dialog, and the switch is not reverted.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.NotificationRequest;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.ProfileSettingsActivity;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.ui.core.LireSwitch.OnUserChangedCheckedStateListener;
import hu.dalvotra.android.lire.util.ImageUtil;

public class ProfileSettingsOthersFragment extends LireFragment {
	private LireSwitch		noti_switch;
	private ImageView		profileImg;
	private TextView		userName;
	private LireSwitch		private_switch;
	private LireSwitch		follow_switch;
	private ProgressBar		loadingSpinner;
	private LireSwitch		usernoti_switch;
	/**
	 * Target of every switch call. It is taken from the intent in onAttach and then replaced by
	 * the id the server returns.
	 */
	private int				userID;

	/**
	 * Shared profile-load callback. A null result leaves the spinner visible, because it is hidden
	 * only for a non-null result or an exception.
	 */
	private RestCallFinishListener	getProfileCallback		= new RestCallFinishListener() {

																@Override
																public void onFinish(Object result) {
																	if (result != null) {
																		setUserData((UserResponse) result);
																		loadingSpinner.setVisibility(View.INVISIBLE);
																	}
																}

																@Override
																public void onException(Exception e) {
																	LireDialogFactory.showExceptionDialog(getActivity(), e, null);
																	loadingSpinner.setVisibility(View.INVISIBLE);
																}
															};

	/**
	 * Adds the user to the private circle or removes them, according to the new state.
	 */
	private OnUserChangedCheckedStateListener	privateSwitchChanged	= new OnUserChangedCheckedStateListener() {

																			@Override
																			public void onUserChangedCheckedState(boolean isChecked) {
																				UserUtil.setPrivateCircle(userID, isChecked, new RestCallFinishListener() {

																					@Override
																					public void onFinish(Object result) {
																					}

																					@Override
																					public void onException(Exception e) {
																						LireDialogFactory.showExceptionDialog(getActivity(), e, null);
																					}
																				});
																			}
																		};

	/**
	 * Turns extended following of this user on or off.
	 */
	private OnUserChangedCheckedStateListener	followSwitchChanged		= new OnUserChangedCheckedStateListener() {

																			@Override
																			public void onUserChangedCheckedState(boolean isChecked) {
																				FollowingUtil.setExtendedFollowing(userID, isChecked, new RestCallFinishListener() {

																					@Override
																					public void onFinish(Object result) {
																					}

																					@Override
																					public void onException(Exception e) {
																						LireDialogFactory.showExceptionDialog(getActivity(), e, null);
																					}
																				});
																			}
																		};

	/**
	 * Sends the new notification flag in a NotificationRequest body.
	 */
	private OnUserChangedCheckedStateListener	notiSwitchChanged		= new OnUserChangedCheckedStateListener() {

																			@Override
																			public void onUserChangedCheckedState(boolean isChecked) {
																				NotificationRequest req = new NotificationRequest();
																				req.notifications = isChecked;
																				UserUtil.setNotifications(userID, req, new RestCallFinishListener() {

																					@Override
																					public void onFinish(Object result) {
																					}

																					@Override
																					public void onException(Exception e) {
																						LireDialogFactory.showExceptionDialog(getActivity(), e, null);
																					}
																				});
																			}
																		};

	/**
	 * Chooses the endpoint by state: checked calls enableFollower and unchecked calls
	 * disableFollower.
	 */
	private OnUserChangedCheckedStateListener	usernotiSwitchChanged	= new OnUserChangedCheckedStateListener() {

																			@Override
																			public void onUserChangedCheckedState(boolean isChecked) {
																				if (isChecked) {
																					FollowingUtil.enableFollower(userID, new RestCallFinishListener() {

																						@Override
																						public void onFinish(Object result) {
																						}

																						@Override
																						public void onException(Exception e) {
																							LireDialogFactory.showExceptionDialog(getActivity(), e, null);
																						}
																					});
																				} else {
																					FollowingUtil.disableFollower(userID, new RestCallFinishListener() {

																						@Override
																						public void onFinish(Object result) {
																						}

																						@Override
																						public void onException(Exception e) {
																							LireDialogFactory.showExceptionDialog(getActivity(), e, null);
																						}
																					});
																				}

																			}
																		};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// -1 means the intent has no USER_ID, so the fragment falls back to the current user's own
		// ID.
		userID = activity.getIntent().getIntExtra(ProfileSettingsActivity.USER_ID, -1);
		if (userID == -1) {
			userID = UserUtil.getMyUserID();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_profile_settings_other, container, false);

		profileImg = (ImageView) root.findViewById(R.id.thumbnail);
		loadingSpinner = (ProgressBar) root.findViewById(R.id.loading_progress);

		userName = (TextView) root.findViewById(R.id.user_name);
		userName.setTypeface(getBoldTypeface());

		private_switch = (LireSwitch) root.findViewById(R.id.private_switch);
		private_switch.setTypeface(getRegularTypeface());
		private_switch.setOnUserChangedCheckedStateListener(privateSwitchChanged);

		follow_switch = (LireSwitch) root.findViewById(R.id.follow_switch);
		follow_switch.setTypeface(getRegularTypeface());
		follow_switch.setOnUserChangedCheckedStateListener(followSwitchChanged);

		noti_switch = (LireSwitch) root.findViewById(R.id.noti_switch);
		noti_switch.setTypeface(getRegularTypeface());
		noti_switch.setOnUserChangedCheckedStateListener(notiSwitchChanged);

		usernoti_switch = (LireSwitch) root.findViewById(R.id.usernoti_switch);
		usernoti_switch.setTypeface(getRegularTypeface());
		usernoti_switch.setOnUserChangedCheckedStateListener(usernotiSwitchChanged);

		TextView privateText = (TextView) root.findViewById(R.id.private_text);
		privateText.setTypeface(getBoldTypeface());
		TextView privateHint = (TextView) root.findViewById(R.id.private_hint);
		privateHint.setTypeface(getRegularTypeface());

		TextView followText = (TextView) root.findViewById(R.id.follow_text);
		followText.setTypeface(getBoldTypeface());
		TextView followHint = (TextView) root.findViewById(R.id.follow_hint);
		followHint.setTypeface(getRegularTypeface());

		TextView notiText = (TextView) root.findViewById(R.id.noti_text);
		notiText.setTypeface(getBoldTypeface());
		TextView notiHint = (TextView) root.findViewById(R.id.noti_hint);
		notiHint.setTypeface(getRegularTypeface());

		TextView usernotiText = (TextView) root.findViewById(R.id.usernoti_text);
		usernotiText.setTypeface(getBoldTypeface());
		TextView usernotiHint = (TextView) root.findViewById(R.id.usernoti_hint);
		usernotiHint.setTypeface(getRegularTypeface());

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so settings changed on other screens show up when the user
		// returns.
		loadUserData();
	}

	private void loadUserData() {
		// The spinner is shown before the asynchronous call and hidden by getProfileCallback.
		loadingSpinner.setVisibility(View.VISIBLE);
		UserUtil.getUserProfile(userID, getProfileCallback);
	}

	private void setUserData(UserResponse user) {
		if (user != null) {
			// The server's id replaces the intent value, so later switch calls target the loaded
			// user.
			userID = user.id;
			userName.setText(user.name);
			// With a null avatarUrl no image is requested, and the view keeps whatever it showed
			// before.
			if (user.avatarUrl != null) {
				ImageUtil.getInstance().displayImageUseCache(getActivity(), user.avatarUrl, profileImg);
			}

			private_switch.setSelected(user.inCircle);

			// Event-follow and notification settings apply only to a followed user. When the user
			// is not followed, the notification switch is cleared and disabled, while the follow
			// switch is disabled but keeps its last selection.
			if (user.followed == true) {
				follow_switch.setEnabled(true);
				follow_switch.setSelected(user.followedAsEvent);
				noti_switch.setEnabled(true);
				noti_switch.setSelected(user.notifications);
			} else {
				follow_switch.setEnabled(false);
				noti_switch.setSelected(false);
				noti_switch.setEnabled(false);
			}

			// The switch is on when the follower is not disabled. For example,
			// followerDisabled=true gives an unselected switch.
			if (user.follows) {
				usernoti_switch.setEnabled(true);
				usernoti_switch.setSelected(!user.followerDisabled);
			} else {
				usernoti_switch.setSelected(false);
				usernoti_switch.setEnabled(false);
			}
		}
	}

}
