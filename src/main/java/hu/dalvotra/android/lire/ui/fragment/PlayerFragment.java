/*
 * Plays one stream in a TextureVideoView and wraps it with a sliding broadcaster infobar, a meta
 * panel, a list of echoers and a comment box, all fed from the stream record kept by
 * PlayerStreamDataUtil. onResume requests the stream data, or onLoginFinished does when a player
 * opened from a notification waits for login. streamDataCallback hands the result to
 * setStreamData, which fills the views, sets the video source and schedules pollers on one shared
 * Handler. Those pollers refresh counters, echoers and comments until a video error, the video's
 * end, a new stream or onStop cancels them. Echoing or commenting calls resetPolling so fresh data
 * arrives one second later. Each of the three sliding panels keeps an open flag and a moving flag,
 * which its animator listener sets, and toggles are ignored while a panel animates.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.CommentUtil;
import hu.dalvotra.android.lire.backend.ConfigUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.CommentRequest;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.CommentListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.social.facebook.FacebookUtil;
import hu.dalvotra.android.lire.ui.activity.MapActivity;
import hu.dalvotra.android.lire.ui.activity.NetworksActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.adapter.PlayerCommentAdapter;
import hu.dalvotra.android.lire.ui.adapter.UserBasicAdapter;
import hu.dalvotra.android.lire.ui.core.EditTextPreIme;
import hu.dalvotra.android.lire.ui.core.LinkTouchMovementMethod;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.ui.core.ReplayStore;
import hu.dalvotra.android.lire.ui.core.TextureVideoView;
import hu.dalvotra.android.lire.ui.dialog.PlayerReportDialog;
import hu.dalvotra.android.lire.ui.dialog.ToplistFollowingDialog;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.PlayerStreamDataUtil;
import hu.dalvotra.android.lire.util.PlayerUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;

import java.util.Locale;

/**
 * Reads and writes the current stream only through PlayerStreamDataUtil, so every listener and
 * poller works on whichever record was stored last.
 */
public class PlayerFragment extends LireFragment {
	private static final long INFOBAR_ANIMATION_DURATION_MILLISECONDS = 100;
	private static final long ECHO_ANIMATION_STEP_LENGTH = 100;
	private static final long ECHO_INFO_FADE_OUT_LENGTH = 7000;
	/**
	 * isShowEchoInfoNeeded allows the hint while the stored counter is 0 to 4, and showEchoInfo
	 * adds one each time. The hint therefore appears on five echoes in total, across sessions,
	 * because the counter lives in preferences.
	 */
	private static final int ECHO_INFO_COUNT_MAX = 5;
	private static final String ECHO_INFO_COUNTER_KEY = "ECHO_INFO_COUNTER_KEY";
	/**
	 * Only feeds the remaining-character label: with 12 characters typed it shows 80 - 12 = 68.
	 */
	private static final int COMMENT_LENGTH_MAX = 80;
	private static final int COMMENT_ANIMATION_DURATION_MILLISECONDS = 300;
	private static final int STREAM_DATA_POLL_INTERVAL_MILLISECONDS = 10000;
	/**
	 * After an echo or a comment, the pollers run again this long after the action instead of
	 * waiting for the rest of their ten-second cycle.
	 */
	private static final int POLL_RESET_DELAY_MILLISECONDS = 1000;
	private static final int STREAM_DISAPPEARS_POLL_INTERVAL_MILLISECONDS = 1000;
	/**
	 * A play counts as a server-side view only if it keeps running this long.
	 * removeAllRunnableFromMessageQueue cancels the pending notification when the video errors,
	 * ends or the fragment stops first.
	 */
	private static final int VIDEO_VIEW_WAIT_BEFORE_NOTIFICATION_MILLISECONDS = 10000;
	/**
	 * Filled as base string, user id, a slash, stream id: user 12 and stream 345 give the base
	 * followed by "12/345".
	 */
	private static final String STREAM_SHARE_LINK = "%1$s%2$d/%3$d";
	/**
	 * Selects which URL fields getStreamLiveUrl and getStreamVodUrl read from the stream record.
	 */
	private static final StreamType STREAM_TYPE = StreamType.HLS;

	private TextView notAvailableEchoText;
	private TextView notAvailableShareText;
	private ImageView notAvailableThumbnail;
	private ImageView notAvailableEchoIcon;
	private ImageView notAvailableReplayIcon;
	private ImageView notAvailableElseIcon;
	private ImageView notAvailableShareIcon;
	private ImageView echoIcon;
	private TextureVideoView video;
	private RelativeLayout notAvailableLayout;

	// Infobar
	private ImageView infobarImage;
	private TextView infobarName;
	private TextView infobarFollowers;
	private LinearLayout infobarLayout;
	private ImageView infobarOpenCloseImage;
	private LireSwitch infobarSwitch;
	private View infobarHitrect;
	/**
	 * Measured in the infobar's first global layout. Opening translates the layout up by this
	 * amount from its hidden offset, and closing translates it back down.
	 */
	private int infobarTranslatePixels;
	/**
	 * Set true in onAnimationStart and false on end or cancel by infobarAnimatorListener. Open,
	 * close and fling all refuse to act while it is true.
	 */
	private boolean isInfobarMoving = false;
	/**
	 * Flipped as soon as the animation is started, not when it ends, so it reflects the target
	 * position.
	 */
	private boolean isInfobarOpen = false;

	// Set once login has finished
	private boolean isLoggedIn = false;

	// Share after not available
	private boolean isNotAvailableShareClicked = false;

	// Halo animation
	private ImageView echoInner;
	private ImageView echoMiddle;
	private ImageView echoOuter;
	/**
	 * Six 100 ms alpha steps on the three ring images, built in onCreateView and started by
	 * animateEcho.
	 */
	private AnimatorSet echoAnimation;
	/**
	 * Fades the echo hint image in quickly, then out over seven seconds.
	 */
	private AnimatorSet echoInfoAnimation;
	private ImageView echoInfo;

	// Meta panel
	private TextView metaBroadcastNameText;
	private View metaUpperSeparator;
	private TextView metaEventText;
	private TextView metaLocationText;
	private TextView metaShareText;
	private TextView metaTimeText;
	private TextView metaTagsText;
	private View metaLowerSeparator;
	private TextView metaViewersText;
	private View metaHorizontalSeparator1;
	private TextView metaEchoesText;
	private View metaHorizontalSeparator2;
	private TextView metaCommentsText;
	private ImageView metaReportButton;
	private View metaLowestSeparator;
	private TextView streamDisappearsText;
	private TextView privateIndicator;

	// Echoes box
	private RelativeLayout echoesLayout;
	private TextView echoesHeaderText;
	private ListView echoesList;
	private View echoesCloseHitrect;
	private UserBasicAdapter echoesAdapter;
	/**
	 * Height of the echoes body, measured after layout: the box sits pushed down by this much
	 * while closed.
	 */
	private int echoesTranslatePixels;
	private boolean isEchoesBoxMoving = false;
	private boolean isEchoesBoxOpen = false;

	// Comment box
	private RelativeLayout commentLayout;
	private View commentPlaceholder;
	private EditTextPreIme commentInput;
	private TextView commentCharacterCount;
	private ListView commentList;
	private PlayerCommentAdapter commentAdapter;
	private View commentCloseHitrect;
	/**
	 * Body height plus input height, measured after layout; open and close shift the comment box
	 * by this amount.
	 */
	private int commentTranslatePixels;
	private boolean isCommentBoxMoving = false;
	private boolean isCommentBoxOpen = false;

	/**
	 * Created in onCreate. Every runnable is posted here, so removeCallbacks with the same
	 * Runnable objects can cancel them.
	 */
	private Handler handler;
	private GestureDetector gestureDetector;
	/**
	 * Rebuilt for the current stream id on each load in onResume or onLoginFinished; the "else"
	 * button asks it for another stream.
	 */
	private ReplayStore replayStore;

	// Runnables for message queue
	private Runnable pollStreamData;
	private Runnable pollStreamDisappears;
	private Runnable pollEchoes;
	private Runnable pollComments;
	private Runnable videoViewStartNotifyServer;

	/**
	 * Updates only the counters and the stored record. Failures are ignored because pollStreamData
	 * has already scheduled its next attempt.
	 */
	private RestCallFinishListener streamDataPollCallback = new RestCallFinishListener() {
		@Override
		public void onFinish(Object result) {
			updateStreamData((StreamDataResponse) result);
		}

		@Override
		public void onException(Exception e) {
		}
	};

	/**
	 * Replaces the echoers list with the latest server list on each poll.
	 */
	private RestCallFinishListener streamEchoesPollCallback = new RestCallFinishListener() {
		@Override
		public void onFinish(Object result) {
			echoesAdapter
					.setData(((BasicUserDataListResponse) result).elements);
		}

		@Override
		public void onException(Exception e) {
		}
	};

	/**
	 * Replaces the comment list with the latest server list on each poll.
	 */
	private RestCallFinishListener streamCommentPollCallback = new RestCallFinishListener() {
		@Override
		public void onFinish(Object result) {
			commentAdapter.setData(((CommentListResponse) result).elements);
		}

		@Override
		public void onException(Exception e) {
		}
	};

	/**
	 * Builds the gesture detector, the Handler and all the runnables before any view exists.
	 * setStreamData starts the runnables later, once views and data are ready.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Gestures
		gestureDetector = new GestureDetector(getActivity(),
				new VideoGestureListener());

		// Message Queue
		handler = new Handler();
		// Reposts itself before the response arrives, so requests go out every ten seconds however
		// long each call takes.
		pollStreamData = new Runnable() {
			@Override
			public void run() {
				BroadcastUtil.getStreamData(PlayerStreamDataUtil
						.getCurrentStreamData().id, streamDataPollCallback);
				handler.postDelayed(this,
						STREAM_DATA_POLL_INTERVAL_MILLISECONDS);
			}
		};
		// One-shot. startVideo schedules it, and it tells the server the stream was viewed,
		// passing no callback.
		videoViewStartNotifyServer = new Runnable() {
			@Override
			public void run() {
				BroadcastUtil.viewStream(PlayerStreamDataUtil
						.getCurrentStreamData().id, null);
			}
		};
		// Runs every second and keeps rescheduling even while detached. It skips only the text
		// update then, because getResources needs an attached activity.
		pollStreamDisappears = new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					handler
							.postDelayed(this,
									STREAM_DISAPPEARS_POLL_INTERVAL_MILLISECONDS);
				} else {
					streamDisappearsText.setText(PlayerUtil.getStreamDisappearsText(
							getResources(),
							PlayerStreamDataUtil.getCurrentStreamData()));
					handler
							.postDelayed(this,
									STREAM_DISAPPEARS_POLL_INTERVAL_MILLISECONDS);
				}
			}
		};

		// Echoes box
		echoesAdapter = new UserBasicAdapter(this);
		// Stops rescheduling once the fragment has no activity, which ends the loop until
		// setStreamData or resetPolling posts it again.
		pollEchoes = new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					BroadcastUtil.getStreamEchoers(PlayerStreamDataUtil
							.getCurrentStreamData().id, streamEchoesPollCallback);
					handler
							.postDelayed(this,
									STREAM_DATA_POLL_INTERVAL_MILLISECONDS);
				}
			}
		};

		// Comments box
		commentAdapter = new PlayerCommentAdapter(this);
		// Same detach rule as the echoes poller: no activity means no request and no reschedule.
		pollComments = new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					CommentUtil.getStreamComments(PlayerStreamDataUtil
							.getCurrentStreamData().id, streamCommentPollCallback);
					handler
							.postDelayed(this,
									STREAM_DATA_POLL_INTERVAL_MILLISECONDS);
				}
			}
		};

		// Get complete data for current stream
		if (PlayerStreamDataUtil.getCurrentStreamData().name == null) {
			BroadcastUtil.getStreamData(PlayerStreamDataUtil
					.getCurrentStreamData().id, streamDataPollCallback);
		}
	}

	/**
	 * Restricted streams are never posted. With publish permission, posting also requires the
	 * user's setting. Without it, a one-shot token tracker is armed and a publish-permission login
	 * is started.
	 */
	private void postEchoToFacebook() {
		if (!PlayerStreamDataUtil.getCurrentStreamData().restricted) {
			if (FacebookUtil.hasPostPermission()) {
				if (SettingsUtil.isFacebookPostEnabled()) {
					FacebookUtil.postEchoingToWall(
							getActivity(),
							PlayerStreamDataUtil.getCurrentStreamData().name,
							PlayerStreamDataUtil.getCurrentStreamData().previewUrl);
				}
			} else {
				// Post once the token with publish permission arrives
				new AccessTokenTracker() {
					@Override
					protected void onCurrentAccessTokenChanged(
							AccessToken oldAccessToken,
							AccessToken currentAccessToken) {
						// Stops tracking on the first token change, so a later token refresh
						// cannot post the same echo again.
						stopTracking();
						if (FacebookUtil.hasPostPermission()) {
							if (SettingsUtil.isFacebookPostEnabled()) {
								FacebookUtil
										.postEchoingToWall(
												getActivity(),
												PlayerStreamDataUtil
														.getCurrentStreamData().name,
												PlayerStreamDataUtil
														.getCurrentStreamData().previewUrl);
							}
						} else if (getContext() != null) {
							Toast.makeText(getContext(),
									"Publishing permission denied.",
									Toast.LENGTH_SHORT).show();
						}
					}
				};

				// The tracker is created before this call, so the token change produced by this
				// login reaches it.
				LoginManager.getInstance().logInWithPublishPermissions(
						getActivity(), FacebookUtil.publish_permissions);
			}
		}
	}

	/**
	 * A negative translation moves the layout up. Example: container height 300 and switch top 120
	 * give 180, so the layout moves from translationY 180 to 0.
	 */
	private void openInfobar() {
		if (!isInfobarOpen && !isInfobarMoving) {
			infobarLayout.animate().translationYBy(-infobarTranslatePixels)
					.setDuration(INFOBAR_ANIMATION_DURATION_MILLISECONDS)
					.setListener(infobarAnimatorListener).start();
			isInfobarOpen = true;
			// The open/close image always shows the action the next tap will perform.
			infobarOpenCloseImage.setImageResource(R.drawable.player_info_close);
		}
	}

	private void closeInfobar() {
		if (isInfobarOpen && !isInfobarMoving) {
			infobarLayout.animate().translationYBy(infobarTranslatePixels)
					.setDuration(INFOBAR_ANIMATION_DURATION_MILLISECONDS)
					.setListener(infobarAnimatorListener).start();
			isInfobarOpen = false;
			infobarOpenCloseImage.setImageResource(R.drawable.player_info_open);
		}
	}

	/**
	 * Called from echoCurrentStream; the listener on the last fade step may chain the echo hint.
	 */
	private void animateEcho() {
		echoAnimation.start();
	}

	/**
	 * A missing counter reads as 0, so a fresh install shows the hint.
	 */
	private boolean isShowEchoInfoNeeded() {
		return LireApplication.getPreferences(ECHO_INFO_COUNTER_KEY, 0) < ECHO_INFO_COUNT_MAX;
	}

	/**
	 * Starts the hint animation, then persists the incremented counter so the five-time limit
	 * holds across restarts.
	 */
	private void showEchoInfo() {
		echoInfoAnimation.start();

		LireApplication.savePreferences(ECHO_INFO_COUNTER_KEY, LireApplication
				.getPreferences(ECHO_INFO_COUNTER_KEY, 0) + 1);
	}

	/**
	 * Uses the comment box's duration and slides the box down by the measured body height. The
	 * moving flag blocks a second close until the listener clears it.
	 */
	private void closeEchoesBox() {
		if (isEchoesBoxOpen && !isEchoesBoxMoving) {
			echoesLayout.animate().translationYBy(echoesTranslatePixels)
					.setDuration(COMMENT_ANIMATION_DURATION_MILLISECONDS)
					.setListener(echoesAnimatorListener).start();
			isEchoesBoxOpen = false;
		}
	}

	/**
	 * Mirror of the open handler on metaCommentsText: it moves down by the body-plus-input height.
	 */
	private void closeCommentBox() {
		if (isCommentBoxOpen && !isCommentBoxMoving) {
			commentLayout.animate().translationYBy(commentTranslatePixels)
					.setDuration(COMMENT_ANIMATION_DURATION_MILLISECONDS)
					.setListener(commentAnimatorListener).start();
			isCommentBoxOpen = false;
		}
	}

	/**
	 * Looks up and wires every view. Panel offsets are left to global layout listeners because
	 * sizes are not known until the first layout pass.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_player,
				container, false);

		// not available
		notAvailableLayout = (RelativeLayout) root
				.findViewById(R.id.not_available_layout);
		notAvailableThumbnail = (ImageView) root
				.findViewById(R.id.not_available_thumbnail);
		((TextView) root.findViewById(R.id.not_available_text))
				.setTypeface(getBoldTypeface());
		notAvailableEchoText = (TextView) root
				.findViewById(R.id.not_available_echo_text);
		notAvailableEchoText.setTypeface(getBoldTypeface());
		((TextView) root.findViewById(R.id.not_available_replay_text))
				.setTypeface(getBoldTypeface());
		((TextView) root.findViewById(R.id.not_available_else_text))
				.setTypeface(getBoldTypeface());
		notAvailableShareText = (TextView) root
				.findViewById(R.id.not_available_share_text);
		notAvailableShareText.setTypeface(getBoldTypeface());
		notAvailableEchoIcon = (ImageView) root
				.findViewById(R.id.not_available_echo_icon);
		notAvailableReplayIcon = (ImageView) root
				.findViewById(R.id.not_available_replay_icon);
		notAvailableElseIcon = (ImageView) root
				.findViewById(R.id.not_available_else_icon);
		notAvailableShareIcon = (ImageView) root
				.findViewById(R.id.not_available_share_icon);

		// The not-available screen reuses the main echo and share listeners, so both paths behave
		// the same.
		notAvailableEchoIcon.setOnClickListener(echoIconClickListener);
		notAvailableReplayIcon.setOnClickListener(notAvailableReplayClickListener);
		notAvailableElseIcon.setOnClickListener(notAvailableElseClickListener);
		notAvailableShareIcon.setOnClickListener(shareClickListener);

		// echo
		echoIcon = (ImageView) root.findViewById(R.id.echo_icon);
		echoIcon.setOnClickListener(echoIconClickListener);

		// video
		video = (TextureVideoView) root.findViewById(R.id.video);
		// Center-crop fills the view and cuts off overflow instead of letterboxing.
		video.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
		video.setListener(mediaPlayerListener);
		// Touches on the video go only to the gesture detector, which handles double tap to echo
		// and vertical flings for the infobar.
		video.setOnTouchListener(touchListener);

		// Infobar
		infobarLayout = (LinearLayout) root.findViewById(R.id.infobar_layout);
		final RelativeLayout infobarContainer = (RelativeLayout) root.findViewById(R.id.infobar_background_container);
		// Heights are zero before layout, so the hidden offset is computed here. The listener
		// removes itself after the first pass so later layouts do not reset translationY and snap
		// the infobar closed.
		infobarLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// Only the part of the container above the switch's top stays visible.
						// Example: height 300, switch top 120 gives an offset of 180.
						infobarTranslatePixels = (infobarContainer
										.getHeight() - infobarSwitch
										.getTop());
						infobarLayout.setTranslationY(infobarTranslatePixels);
						infobarLayout.setVisibility(View.VISIBLE);
						// Before API 16 the removal method has the older name; both calls remove
						// this same listener.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							//noinspection deprecation
							infobarLayout
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							infobarLayout
									.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});

		infobarName = (TextView) root.findViewById(R.id.infobar_name);
		infobarName.setTypeface(getBoldTypeface());
		infobarName.setOnClickListener(infoBarBroadcasterNameClickListener);
		infobarFollowers = (TextView) root.findViewById(R.id.infobar_followers);
		infobarFollowers.setTypeface(getRegularTypeface());

		infobarImage = (ImageView) root.findViewById(R.id.infobar_image);
		infobarImage.setOnClickListener(infoBarBroadcasterNameClickListener);
		infobarSwitch = (LireSwitch) root.findViewById(R.id.infobar_switch);
		infobarSwitch.setOnUserChangedCheckedStateListener(switchListener);
		infobarOpenCloseImage = (ImageView) root
				.findViewById(R.id.infobar_open_close_image);

		infobarHitrect = root.findViewById(R.id.infobar_hitrect);
		infobarHitrect.setOnClickListener(infoBarOpenCloseClickListener);

		// Halo animation
		echoInner = (ImageView) root
				.findViewById(R.id.echo_animation_inner);
		echoMiddle = (ImageView) root
				.findViewById(R.id.echo_animation_middle);
		echoOuter = (ImageView) root
				.findViewById(R.id.echo_animation_outer);
		echoInfo = (ImageView) root
				.findViewById(R.id.echo_animation_info);
		// Rings fade in from inner to outer, then out in the same order: six steps of 100 ms, 600
		// ms in total.
		echoAnimation = new AnimatorSet();

		ObjectAnimator innerFadeIn = ObjectAnimator
				.ofFloat(echoInner, "alpha", 0f, 1f)
				.setDuration(ECHO_ANIMATION_STEP_LENGTH);
		ObjectAnimator middleFadeIn = ObjectAnimator
				.ofFloat(echoMiddle, "alpha", 0f, 1f)
				.setDuration(ECHO_ANIMATION_STEP_LENGTH);
		ObjectAnimator outerFadeIn = ObjectAnimator
				.ofFloat(echoOuter, "alpha", 0f, 1f)
				.setDuration(ECHO_ANIMATION_STEP_LENGTH);
		ObjectAnimator innerFadeOut = ObjectAnimator
				.ofFloat(echoInner, "alpha", 1f, 0f)
				.setDuration(ECHO_ANIMATION_STEP_LENGTH);
		ObjectAnimator middleFadeOut = ObjectAnimator
				.ofFloat(echoMiddle, "alpha", 1f, 0f)
				.setDuration(ECHO_ANIMATION_STEP_LENGTH);
		ObjectAnimator outerFadeOut = ObjectAnimator
				.ofFloat(echoOuter, "alpha", 1f, 0f)
				.setDuration(ECHO_ANIMATION_STEP_LENGTH);
		// The listener fires when the last step starts, about 500 ms in, so the hint begins while
		// the outer ring fades.
		outerFadeOut.addListener(echoFadeOutListener);

		echoAnimation.playSequentially(innerFadeIn, middleFadeIn,
				outerFadeIn, innerFadeOut, middleFadeOut, outerFadeOut);

		echoInfoAnimation = new AnimatorSet();
		echoInfoAnimation.playSequentially(
				ObjectAnimator
						.ofFloat(echoInfo, "alpha", 0f, 1f)
						.setDuration(ECHO_ANIMATION_STEP_LENGTH),
				ObjectAnimator
						.ofFloat(echoInfo, "alpha", 1f, 0f)
						.setDuration(
								ECHO_INFO_FADE_OUT_LENGTH));

		// Meta panel
		metaBroadcastNameText = (TextView) root
				.findViewById(R.id.meta_broadcast_name_text);
		// Lets clickable spans in the text respond to touches; the same is set on the event,
		// location, time and tags texts.
		metaBroadcastNameText
				.setMovementMethod(LinkTouchMovementMethod.getInstance());
		metaBroadcastNameText.setTypeface(getBoldTypeface());
		metaUpperSeparator = root
				.findViewById(R.id.meta_upper_separator);
		metaEventText = (TextView) root
				.findViewById(R.id.meta_event_text);
		metaEventText.setMovementMethod(LinkTouchMovementMethod.getInstance());
		metaEventText.setTypeface(getRegularTypeface());
		metaLocationText = (TextView) root
				.findViewById(R.id.meta_location_text);
		metaLocationText
				.setMovementMethod(LinkTouchMovementMethod.getInstance());
		metaLocationText.setTypeface(getRegularTypeface());
		metaShareText = (TextView) root
				.findViewById(R.id.meta_share_text);
		metaShareText.setTypeface(getRegularTypeface());
		metaShareText.setOnClickListener(shareClickListener);
		metaTimeText = (TextView) root.findViewById(R.id.meta_time_text);
		metaTimeText.setMovementMethod(LinkTouchMovementMethod.getInstance());
		metaTimeText.setTypeface(getRegularTypeface());
		metaTagsText = (TextView) root.findViewById(R.id.meta_tags_text);
		metaTagsText.setMovementMethod(LinkTouchMovementMethod.getInstance());
		metaTagsText.setTypeface(getRegularTypeface());
		metaLowerSeparator = root
				.findViewById(R.id.meta_lower_separator);
		metaViewersText = (TextView) root
				.findViewById(R.id.meta_viewers_text);
		metaViewersText.setTypeface(getRegularTypeface());
		metaHorizontalSeparator1 = root
				.findViewById(R.id.meta_horizontal_separator_1);
		metaEchoesText = (TextView) root
				.findViewById(R.id.meta_echoes_text);
		metaEchoesText.setTypeface(getRegularTypeface());
		// Opens by moving up by the measured body height, the reverse of closeEchoesBox, and only
		// when the box is closed and still.
		metaEchoesText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isEchoesBoxOpen && !isEchoesBoxMoving) {
					echoesLayout.animate().translationYBy(-echoesTranslatePixels).setDuration(COMMENT_ANIMATION_DURATION_MILLISECONDS).setListener(echoesAnimatorListener).start();
					isEchoesBoxOpen = true;
				}
			}
		});
		metaHorizontalSeparator2 = root
				.findViewById(R.id.meta_horizontal_separator_2);
		metaCommentsText = (TextView) root
				.findViewById(R.id.meta_comments_text);
		metaCommentsText.setTypeface(getRegularTypeface());
		metaCommentsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the comment box by moving it up by the body-plus-input height; ignored
				// while open or animating.
				if(!isCommentBoxOpen && !isCommentBoxMoving) {
					commentLayout.animate().translationYBy(-commentTranslatePixels).setDuration(COMMENT_ANIMATION_DURATION_MILLISECONDS).setListener(commentAnimatorListener).start();
					isCommentBoxOpen = true;
				}
			}
		});
		metaReportButton = (ImageView) root
				.findViewById(R.id.meta_report_button);
		metaReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the stream whose id is current at the moment of the tap.
				new PlayerReportDialog(getActivity(),
						PlayerStreamDataUtil.getCurrentStreamData().id)
						.show();
			}
		});
		metaLowestSeparator = root
				.findViewById(R.id.meta_lowest_separator);
		streamDisappearsText = (TextView) root
				.findViewById(R.id.stream_disappears_text);
		streamDisappearsText.setTypeface(getBoldTypeface());
		privateIndicator = (TextView) root
				.findViewById(R.id.private_indicator);
		privateIndicator.setTypeface(getRegularTypeface());

		// Echoes box
		echoesLayout = (RelativeLayout) root
				.findViewById(R.id.echoes_container);
		final RelativeLayout echoesBodyContainer = (RelativeLayout) root.findViewById(R.id.echoes_body_container);
		echoesLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// While closed, the echoes container sits pushed down by its body's
						// height; the listener then removes itself, like the infobar one.
						echoesTranslatePixels = echoesBodyContainer.getHeight();
						echoesLayout.setTranslationY(echoesTranslatePixels);
						echoesLayout.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							//noinspection deprecation
							echoesLayout
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							echoesLayout
									.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});
		echoesHeaderText = (TextView) root.findViewById(R.id.echoes_header_text);
		echoesHeaderText.setTypeface(getBoldTypeface());
		echoesList = (ListView) root.findViewById(R.id.echoes_list);
		echoesCloseHitrect = root.findViewById(R.id.echoes_hitrect);
		echoesCloseHitrect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeEchoesBox();
			}
		});
		echoesList.setAdapter(echoesAdapter);

		// Comment box
		commentLayout = (RelativeLayout) root
				.findViewById(R.id.comment_container);
		final RelativeLayout commentBodyContainer = (RelativeLayout) root.findViewById(R.id.comment_body_container);
		final RelativeLayout commentInputContainer = (RelativeLayout) root.findViewById(R.id.comment_input_container);
		commentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// Both inner parts are hidden while closed: a body of 400 and an input of
						// 80 give an offset of 480.
						commentTranslatePixels = (commentBodyContainer.getHeight() + commentInputContainer.getHeight());
						commentLayout.setTranslationY(commentTranslatePixels);
						commentLayout.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							//noinspection deprecation
							commentLayout
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							commentLayout
									.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
					}
				});
		commentPlaceholder = root.findViewById(R.id.comment_placeholder);
		commentInput = (EditTextPreIme) root.findViewById(R.id.comment_input);
		commentCharacterCount = (TextView) root.findViewById(R.id.comment_character_count);
		// Starts from any text already in the field; an empty field shows 80.
		commentCharacterCount.setText(String.valueOf(COMMENT_LENGTH_MAX - commentInput.getText().length()));
		commentList = (ListView) root.findViewById(R.id.comment_list);
		commentCloseHitrect = root.findViewById(R.id.comment_hitrect);
		commentCloseHitrect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard and clears focus, so the focus listener brings the list back,
				// then slides the box down.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
				commentInput.clearFocus();
				closeCommentBox();
			}
		});
		commentList.setAdapter(commentAdapter);
		commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While typing, the placeholder and the list are hidden and the input has the box
				// to itself.
				if(hasFocus) {
					commentPlaceholder.setVisibility(View.GONE);
					commentList.setVisibility(View.GONE);
				} else {
					commentPlaceholder.setVisibility(View.VISIBLE);
					commentList.setVisibility(View.VISIBLE);
				}
			}
		});

		commentInput.setOnKeyPreImeListener(new EditTextPreIme.OnKeyPreImeListener() {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Clearing focus on back restores the list. Returning false leaves the event
				// unconsumed, so the keyboard still closes.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					commentInput.clearFocus();
					return false;
				}
				return false;
			}
		});
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after every edit: 25 characters typed shows 55.
				commentCharacterCount.setText(String.valueOf(COMMENT_LENGTH_MAX - s.length()));
			}
		});
		commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts a hardware enter key, the send and done actions, and IME_NULL. It
				// returns true even for empty text, so the action is consumed without posting.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL) {
					// Only non-empty text is posted; the keyboard is hidden and focus cleared
					// first, which restores the comment list.
					if(!commentInput.getText().toString().equals("")) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
						commentInput.clearFocus();

						final int streamId = PlayerStreamDataUtil.getCurrentStreamData().id;
						final CommentRequest request = new CommentRequest();
						request.comment = commentInput.getText().toString();
						request.streamId = streamId;
						request.userId = UserUtil.getMyUserID();
						// The timestamp comes from the device clock at the moment of sending.
						request.sent = System.currentTimeMillis();

						// Sent without a callback. The new comment shows up when resetPolling's
						// comment fetch runs one second later.
						CommentUtil.postCommentToStream(PlayerStreamDataUtil.getCurrentStreamData().id, request);
						commentInput.setText("");
						resetPolling();
					}
					return true;
				}
				return false;
			}
		});

		return root;
	}

	/**
	 * Stores the record, cancels the previous pollers, closes both panels, clears the old lists
	 * and picks the video source. It then fills every meta view and restarts the pollers, so
	 * calling it again for another stream leaves no runnables from the old one.
	 */
	private void setStreamData(final StreamDataResponse streamData) {
		PlayerStreamDataUtil.setCurrentStreamData(streamData);

		final boolean isMe = UserUtil.isMe(streamData.user.id);

		// INVISIBLE hides the follow switch on one's own stream but keeps its space, so the
		// infobar offset measured from its top still holds.
		infobarSwitch.setVisibility(isMe ? View.INVISIBLE : View.VISIBLE);

		notAvailableLayout.setVisibility(View.GONE);
		// Every poller is posted again at the end of this method, so cancelling first keeps each
		// one from running twice.
		removeAllRunnableFromMessageQueue();

		closeEchoesBox();
		closeCommentBox();

		// Clearing the adapters keeps the previous stream's echoers and comments off screen until
		// the new polls return.
		echoesAdapter.setData(null);
		commentAdapter.setData(null);

		// A live URL of the chosen type wins. Without one the VOD URL is used, which may itself be
		// null.
		if (getStreamLiveUrl(streamData, STREAM_TYPE) != null) {
			video.setDataSource(getStreamLiveUrl(streamData, STREAM_TYPE));
		} else {
			video.setDataSource(getStreamVodUrl(streamData, STREAM_TYPE));
		}

		infobarName.setText(streamData.user.name);
		// getResources needs an attached activity, so the follower text is set only then.
		if(getActivity() != null) {
			infobarFollowers.setText(getResources().getString(
					R.string.player_infobar_followers,
					streamData.user.followers));
		}
		ImageUtil.getInstance().displayImageUseCache(getActivity(),
				streamData.user.avatarUrl, infobarImage);
		infobarSwitch.setChecked(streamData.user.followed);
		echoIcon.setVisibility(isMe ? View.GONE : View.VISIBLE);
		echoIcon.setSelected(streamData.echoed);
		notAvailableEchoIcon.setVisibility(isMe ? View.GONE : View.VISIBLE);
		notAvailableEchoIcon.setSelected(streamData.echoed);
		notAvailableEchoText.setVisibility(isMe ? View.GONE : View.VISIBLE);

		if (streamData.name != null) {
			metaBroadcastNameText.setText(streamData.name);
			metaBroadcastNameText.setVisibility(View.VISIBLE);
			metaUpperSeparator.setVisibility(View.VISIBLE);
		} else {
			metaBroadcastNameText.setVisibility(View.GONE);
			metaUpperSeparator.setVisibility(View.GONE);
		}

		// Event, location and name rows are hidden outright when their field is null, instead of
		// showing empty text.
		if (streamData.eventId != null) {
			metaEventText.setText(
					PlayerUtil.getEventText(getActivity(), streamData.eventId),
					TextView.BufferType.SPANNABLE);
			metaEventText.setVisibility(View.VISIBLE);
		} else {
			metaEventText.setVisibility(View.GONE);
		}

		if (streamData.address != null) {
			// A hidden exact location shows only the administrative area inside a template string;
			// otherwise the full address text is shown.
			if (streamData.isLocationObfuscated() && streamData.address.adminArea != null && getActivity() != null) {
				metaLocationText
						.setText(getResources()
								.getString(
										R.string.player_obfuscated_location_head,
										streamData.address.adminArea));
			} else {
				metaLocationText.setText(streamData.address.toString());
			}
			// The listener captures this record, so the map opens at its coordinates even after
			// polls replace the stored one.
			metaLocationText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						startActivity(new Intent(getActivity(),
								MapActivity.class).putExtra(
								MapActivity.INITIAL_LOCATION,
								new LatLng(streamData.latitude,
										streamData.longitude)));
					}
				}
			});
			metaLocationText.setVisibility(View.VISIBLE);
		} else {
			// Clearing the listener keeps a hidden row from carrying a map action from the
			// previous stream.
			metaLocationText.setOnClickListener(null);
			metaLocationText.setVisibility(View.GONE);
		}

		// Restricted streams offer no share entry anywhere, matching the early return in
		// shareClickListener.
		setShareVisible(!streamData.restricted);
		setMetaTimeText(streamData);
		metaTimeText.setVisibility(View.VISIBLE);
		setMetaTagsText(streamData);
		metaTagsText.setVisibility(View.VISIBLE);
		metaLowerSeparator.setVisibility(View.VISIBLE);
		setMetaViewersText(streamData);
		metaViewersText.setVisibility(View.VISIBLE);
		metaHorizontalSeparator1.setVisibility(View.VISIBLE);
		setMetaEchoesText(streamData);
		setMetaEchoesHeaderText(streamData);
		metaEchoesText.setVisibility(View.VISIBLE);
		metaHorizontalSeparator2.setVisibility(View.VISIBLE);
		setMetaCommentsText(streamData);
		metaCommentsText.setVisibility(View.VISIBLE);
		metaReportButton.setVisibility(View.VISIBLE);
		metaLowestSeparator.setVisibility(View.VISIBLE);

		// The expiry text is set right away only when an end time exists; the one-second poller
		// below keeps it current.
		if (streamData.lifetimeEndsAt != null && getActivity() != null) {
			streamDisappearsText.setText(PlayerUtil.getStreamDisappearsText(
					getResources(), streamData));
		}
		handler.postDelayed(pollStreamDisappears,
				STREAM_DISAPPEARS_POLL_INTERVAL_MILLISECONDS);

		privateIndicator.setVisibility(streamData.restricted ? View.VISIBLE
				: View.GONE);

		ImageUtil.getInstance().displayImageUseCache(getActivity(),
				streamData.previewUrl, notAvailableThumbnail);

		// Stream data was just loaded, so its poll waits ten seconds, while echoers and comments
		// are fetched at once.
		handler.postDelayed(pollStreamData,
				STREAM_DATA_POLL_INTERVAL_MILLISECONDS);
		handler.post(pollEchoes);
		handler.post(pollComments);
	}

	/**
	 * Refreshes only time and counters; name, location, tags and broadcaster stay as setStreamData
	 * left them. Storing the response replaces the record, so later reads of echoed or followed
	 * use the server's values.
	 */
	private void updateStreamData(final StreamDataResponse streamData) {
		setMetaTimeText(streamData);
		setMetaViewersText(streamData);
		setMetaEchoesText(streamData);
		setMetaEchoesHeaderText(streamData);
		setMetaCommentsText(streamData);

		PlayerStreamDataUtil.setCurrentStreamData(streamData);
	}

	private void setShareVisible(final boolean isVisible) {
		metaShareText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		notAvailableShareIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		notAvailableShareText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A live URL present means the stream is live, shown in red; otherwise PlayerUtil's time text
	 * is shown in black.
	 */
	private void setMetaTimeText(final StreamDataResponse streamData) {
		if(getActivity() != null) {
			if (getStreamLiveUrl(streamData, STREAM_TYPE) != null) {
				metaTimeText.setText(R.string.player_meta_time_live_now);
				metaTimeText.setTextColor(getResources().getColor(R.color.lire_red));
			} else {
				metaTimeText.setText(PlayerUtil.getTimeText(getResources(), streamData));
				metaTimeText.setTextColor(Color.BLACK);
			}
		}
	}

	private void setMetaTagsText(final StreamDataResponse streamData) {
		// An empty tag list shows a placeholder string instead of an empty span.
		if (streamData.tags.isEmpty()) {
			metaTagsText.setText(R.string.player_meta_tags_empty);
		} else {
			metaTagsText.setText(
					PlayerUtil.getTagsText(getActivity(), streamData.tags),
					TextView.BufferType.SPANNABLE);
		}
	}

	private void setMetaViewersText(final StreamDataResponse streamData) {
		if(getActivity() != null) {
			metaViewersText.setText(getResources().getString(
					R.string.player_meta_viewers, streamData.views));
			// A count of zero disables the text, making it look inactive.
			metaViewersText.setEnabled(streamData.views != 0);
		}
	}

	private void setMetaEchoesText(final StreamDataResponse streamData) {
		if(getActivity() != null) {
			metaEchoesText.setText(getResources().getString(
					R.string.player_meta_echoes, streamData.echoes));
			// Disabled at zero echoes; the open handler on this view still runs on click.
			metaEchoesText.setEnabled(streamData.echoes != 0);
		}
	}

	private void setMetaEchoesHeaderText(final StreamDataResponse streamData) {
		if(getActivity() != null) {
			// The header shows the echoesWeb count, not the echoes count used in the meta row.
			echoesHeaderText.setText(getResources().getString(
					R.string.player_meta_echoes_header, streamData.echoesWeb));
		}
	}

	private void setMetaCommentsText(final StreamDataResponse streamData) {
		if(getActivity() != null) {
			metaCommentsText.setText(getResources().getString(
					R.string.player_meta_comments, streamData.comments));
		}
	}

	/**
	 * Refuses if already echoed or if the stream is the user's own. The flag, icons and animation
	 * change before the server answers; echoCallback then tracks the echo or shows an error.
	 */
	private void echoCurrentStream() {
		if (!isCurrentStreamEchoed()
				&& PlayerStreamDataUtil.getCurrentStreamData().user.id != UserUtil
				.getMyUserID()) {
			BroadcastUtil.echoStream(
					PlayerStreamDataUtil.getCurrentStreamData().id,
					echoCallback);

			animateEcho();
			PlayerStreamDataUtil.getCurrentStreamData().echoed = true;
			echoIcon.setSelected(true);
			notAvailableEchoIcon.setSelected(true);
			// Brings the updated counters and echoers list in one second later.
			resetPolling();
		}
	}

	/**
	 * Ignored while moving; otherwise it toggles using the target-state flag.
	 */
	private OnClickListener infoBarOpenCloseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isInfobarMoving) {
				if (isInfobarOpen) {
					closeInfobar();
				} else {
					openInfobar();
				}
			}
		}
	};

	private AnimatorListener infobarAnimatorListener = new AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			isInfobarMoving = true;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			// Do nothing
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			isInfobarMoving = false;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			isInfobarMoving = false;
		}
	};

	/**
	 * Only onAnimationStart acts, so the hint check runs once per echo animation, at its final
	 * step.
	 */
	private AnimatorListener echoFadeOutListener = new AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			if (isShowEchoInfoNeeded()) {
				showEchoInfo();
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			// do nothing
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// do nothing
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			// do nothing
		}
	};

	private AnimatorListener echoesAnimatorListener = new AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			isEchoesBoxMoving = true;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			isEchoesBoxMoving = false;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			isEchoesBoxMoving = false;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			// Do nothing
		}
	};

	private AnimatorListener commentAnimatorListener = new AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			isCommentBoxMoving = true;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			isCommentBoxMoving = false;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			isCommentBoxMoving = false;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			// Do nothing
		}
	};

	/**
	 * On success, records the echo in analytics and, if the user setting allows, posts it to
	 * Facebook. Errors open an exception dialog.
	 */
	private RestCallFinishListener echoCallback = new RestCallFinishListener() {
		@Override
		public void onFinish(Object result) {
			trackEcho();
			if (SettingsUtil.isFacebookPostEnabled()) {
				postEchoToFacebook();
			}
		}

		@Override
		public void onException(final Exception e) {
			LireDialogFactory.showExceptionDialog(getActivity(), e, null);
		}
	};

	private boolean isCurrentStreamEchoed() {
		return PlayerStreamDataUtil.getCurrentStreamData().echoed;
	}

	private OnClickListener echoIconClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			echoCurrentStream();
		}
	};

	/**
	 * Fetches the same stream again through streamDataCallback, which restarts playback via
	 * setStreamData.
	 */
	private OnClickListener notAvailableReplayClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			BroadcastUtil.getStreamData(PlayerStreamDataUtil
					.getCurrentStreamData().id, streamDataCallback);
		}
	};

	/**
	 * ReplayStore picks another stream; a null result means none was found and nothing happens.
	 */
	private OnClickListener notAvailableElseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			replayStore
					.findNextStreamData(new ReplayStore.OnNextStreamDataCallback() {
						@Override
						public void onNextStream(StreamDataResponse streamData) {
							if (streamData != null) {
								BroadcastUtil
										.getStreamData(streamData.id,
												streamDataCallback);
							}
						}
					});
		}
	};

	/**
	 * Does nothing for restricted streams or when no share base URL is configured.
	 */
	private OnClickListener shareClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!PlayerStreamDataUtil.getCurrentStreamData().restricted) {
				// Remembers whether the tap came from the not-available icon, so onResume after
				// the chooser does not reload the stream.
				isNotAvailableShareClicked = notAvailableShareIcon.equals(v);

				final String urlBase = LireApplication.getPreferences(ConfigUtil.KEY_SHARE_URL_BASE, "");

				if (!urlBase.isEmpty()) {
					final StreamDataResponse streamData = PlayerStreamDataUtil
							.getCurrentStreamData();
					// Locale.ENGLISH keeps the ids in ASCII digits whatever the device locale.
					final String shareLink = String.format(Locale.ENGLISH,
							STREAM_SHARE_LINK, urlBase,
							streamData.user.id, streamData.id);

					final Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareLink);
					startActivity(Intent.createChooser(shareIntent, "Share"));
				}
			}
		}
	};

	/**
	 * Offers a follow dialog only for players opened from a toplist notification, when the
	 * broadcaster is not followed, the switch is off and the stream is not the user's own.
	 */
	private void showFollowDialog() {
		StreamDataResponse streamData = PlayerStreamDataUtil
				.getCurrentStreamData();
		if (streamData != null
				&& PlayerStreamDataUtil.fromToplistNotification()
				&& !streamData.user.followed
				&& !infobarSwitch.isChecked()
				&& (streamData.user == null || streamData.user.id != UserUtil
				.getMyUserID())) {
			ToplistFollowingDialog dialog = new ToplistFollowingDialog(
					getActivity(), streamData.user);
			dialog.show();
		}
	}

	/**
	 * Shown only on a first watch. Either button clears the first-watch flag; dismissing with back
	 * calls neither, so the flag stays set.
	 */
	private void showInviteDialog() {
		if (getActivity() != null && SettingsUtil.isFirstWatch()) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.dialog_invite_after_watch)
					.setPositiveButton(R.string.dialog_invite_invite,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									Intent intent = new Intent(getActivity(),
											NetworksActivity.class);
									intent.putExtra(NetworksActivity.USER_ID, UserUtil.getMyUserID());
									intent.putExtra(NetworksFragment.EXTRA_KEY_TO_FB_FRIENDS_PAGE, true);
									startActivity(intent);
									SettingsUtil.setFirstWatch(false);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingsUtil.setFirstWatch(false);
						}
					}).create().show();
		}
	}

	/**
	 * Prepared starts playback. Error and end both stop the video, show the not-available screen
	 * and cancel all pollers; end also offers the follow and invite dialogs.
	 */
	private TextureVideoView.MediaPlayerListener mediaPlayerListener = new TextureVideoView.MediaPlayerListener() {
		@Override
		public void onVideoPrepared() {
			startVideo();
		}

		@Override
		public void onVideoError() {
			stopVideo();
			notAvailableLayout.setVisibility(View.VISIBLE);
			removeAllRunnableFromMessageQueue();
		}

		@Override
		public void onVideoEnd() {
			stopVideo();
			notAvailableLayout.setVisibility(View.VISIBLE);
			removeAllRunnableFromMessageQueue();
			showFollowDialog();
			showInviteDialog();
		}
	};

	/**
	 * Plays, logs a start event, then arms the ten-second view notification.
	 */
	private void startVideo() {
		video.play();
		trackPlayStart();

		handler.postDelayed(videoViewStartNotifyServer,
				VIDEO_VIEW_WAIT_BEFORE_NOTIFICATION_MILLISECONDS);
	}

	private void stopVideo() {
		video.stop();
	}

	/**
	 * Follow and unfollow are sent without callbacks. The local follower count moves by one, so
	 * the label updates without a fetch: 41 followers become 42 on follow.
	 */
	private LireSwitch.OnUserChangedCheckedStateListener switchListener = new LireSwitch.OnUserChangedCheckedStateListener() {
		@Override
		public void onUserChangedCheckedState(boolean newState) {
			if (newState) {
				FollowingUtil.follow(
						PlayerStreamDataUtil.getCurrentStreamData().user.id,
						null);

				// Following while notifications are off triggers an alert.
				if (!SettingsUtil.isNotificationEnabled()) {
					LireDialogFactory.showSimpleAlertDialog(getActivity(),
							R.string.profile_follow_alert, null);
				}

				PlayerStreamDataUtil.getCurrentStreamData().user.followers++;
				// The label is updated through the view's queue and only while attached, because
				// getResources needs an activity.
				infobarFollowers.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							infobarFollowers
									.setText(getResources().getString(
											R.string.player_infobar_followers,
											PlayerStreamDataUtil
													.getCurrentStreamData().user.followers));
						}
					}
				});

			} else {
				FollowingUtil.unFollow(
						PlayerStreamDataUtil.getCurrentStreamData().user.id,
						null);

				PlayerStreamDataUtil.getCurrentStreamData().user.followers--;
				infobarFollowers.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							infobarFollowers
									.setText(getResources().getString(
											R.string.player_infobar_followers,
											PlayerStreamDataUtil
													.getCurrentStreamData().user.followers));
						}
					}
				});
			}

			// Stored after the counter change so showFollowDialog and later reads see the new
			// state.
			PlayerStreamDataUtil.getCurrentStreamData().user.followed = newState;
		}
	};

	private OnClickListener infoBarBroadcasterNameClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), ProfileActivity.class)
					.putExtra(ProfileActivity.USER_ID,
							PlayerStreamDataUtil.getCurrentStreamData().user.id));
		}
	};

	/**
	 * Returns the detector's result, which is true for any sequence starting with onDown, so the
	 * video consumes all of its touches.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};

	private RestCallFinishListener streamDataCallback = new RestCallFinishListener() {
		@Override
		public void onFinish(Object result) {
			// Results arriving after detach are dropped, because setStreamData needs resources and
			// views. So are those arriving while not resumed: setStreamData starts the video and
			// the pollers, and the next onResume loads the stream again.
			if(getActivity() != null && isResumed()) {
				setStreamData((StreamDataResponse) result);
			}
		}

		// A failed load shows the not-available screen, whose replay and "else" buttons can retry.
		@Override
		public void onException(Exception e) {
			notAvailableLayout.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Each load fetches full data through streamDataCallback and builds a ReplayStore for the
	 * current stream id.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Returning from the share chooser opened on the not available screen
		if (isNotAvailableShareClicked) {
			isNotAvailableShareClicked = false;
			return;
		}

		// When opened from a notification, loading waits until login has finished
		if (PlayerStreamDataUtil.isFromNotification() && !isLoggedIn) {
			isOnResumeCalled = true;
		} else {
			BroadcastUtil.getStreamData(PlayerStreamDataUtil
					.getCurrentStreamData().id, streamDataCallback);
			replayStore = new ReplayStore(PlayerStreamDataUtil
					.getCurrentStreamData().id);
		}
	}

	// Set when onResume deferred loading until login has finished
	private boolean isOnResumeCalled = false;

	/**
	 * Marks login done so later resumes load directly; if a resume was deferred, the load happens
	 * now.
	 */
	@Override
	public void onLoginFinished() {
		super.onLoginFinished();

		isLoggedIn = true;

		if (isOnResumeCalled) {
			BroadcastUtil.getStreamData(PlayerStreamDataUtil
					.getCurrentStreamData().id, streamDataCallback);
			replayStore = new ReplayStore(PlayerStreamDataUtil
					.getCurrentStreamData().id);
		}
	}

	/**
	 * Only stops the video; the pollers keep running until onStop.
	 */
	@Override
	public void onPause() {
		stopVideo();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Stops every poller and a pending view notification, so nothing runs against a stopped
		// fragment.
		removeAllRunnableFromMessageQueue();
		super.onStop();
	}

	private void removeAllRunnableFromMessageQueue() {
		handler.removeCallbacks(videoViewStartNotifyServer);
		handler.removeCallbacks(pollStreamData);
		handler.removeCallbacks(pollStreamDisappears);
		handler.removeCallbacks(pollEchoes);
		handler.removeCallbacks(pollComments);
	}

	/**
	 * Example: an echo at time t fetches data at t+1s, then every ten seconds from there. The
	 * expiry poller and the view notification keep their own schedules.
	 */
	private void resetPolling() {
		handler.removeCallbacks(pollStreamData);
		handler.removeCallbacks(pollEchoes);
		handler.removeCallbacks(pollComments);
		handler.postDelayed(pollStreamData, POLL_RESET_DELAY_MILLISECONDS);
		handler.postDelayed(pollEchoes, POLL_RESET_DELAY_MILLISECONDS);
		handler.postDelayed(pollComments, POLL_RESET_DELAY_MILLISECONDS);
	}

	/**
	 * Frees the player before the view hierarchy goes away.
	 */
	@Override
	public void onDestroyView() {
		video.release();
		super.onDestroyView();
	}

	/**
	 * onDown must return true, or the detector drops the rest of the gesture and never reports
	 * double taps or flings.
	 */
	private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A second double tap on an echoed stream gives no haptic feedback and sends nothing.
			if (!isCurrentStreamEchoed()) {
				video.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				echoCurrentStream();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {

			// A fling during an infobar animation is consumed without effect.
			if (isInfobarMoving) {
				//do nothing
				return true;
			}

			final int dX = (int) (e2.getX() - e1.getX());
			final int dY = (int) (e2.getY() - e1.getY());

			// Only mostly vertical flings count. Example: dX 20, dY -150 with negative velocityY
			// opens a closed infobar; a downward fling closes an open one.
			if (Math.abs(dY) > Math.abs(dX)) {
				if (velocityY > 0 && isInfobarOpen) {
					closeInfobar();
				} else if (velocityY < 0 && !isInfobarOpen) {
					openInfobar();
				}
			}

			return true;
		}
	}

	/**
	 * Returns the live URL field matching the type, or null if the record or that field is null.
	 */
	private String getStreamLiveUrl(StreamDataResponse data,
									final StreamType streamType) {
		String url = null;
		if (data != null) {
			switch (streamType) {
				case RTSP:
					if (data.rtspurl != null) {
						url = data.rtspurl;
					}
					break;
				case RTMP:
					if (data.rtmpurl != null) {
						url = data.rtmpurl;
					}
					break;
				case HLS:
					if (data.hlsurl != null) {
						url = data.hlsurl;
					}
					break;
				default:
					break;
			}
		}
		return url;
	}

	/**
	 * Same selection as the live version, over the VOD fields.
	 */
	private String getStreamVodUrl(StreamDataResponse data,
								   final StreamType streamType) {
		String url = null;
		if (data != null) {
			switch (streamType) {
				case RTSP:
					if (data.vodrtspurl != null) {
						url = data.vodrtspurl;
					}
					break;
				case RTMP:
					if (data.vodrtmpurl != null) {
						url = data.vodrtmpurl;
					}
					break;
				case HLS:
					if (data.vodhlsurl != null) {
						url = data.vodhlsurl;
					}
					break;
				default:
					break;
			}
		}
		return url;
	}

	private enum StreamType {RTSP, RTMP, HLS}

	/**
	 * Sent only while attached; a fixed analytics event with value 0 marks each playback start.
	 */
	private void trackPlayStart() {
		if (getActivity() != null) {
			LireApplication.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("playback")
					.setAction("play_video")
					.setLabel("start_video")
					.setValue(0).build());
		}
	}

	/**
	 * Called from echoCallback on success, so only echoes the server accepted are counted.
	 */
	private void trackEcho() {
		if (getActivity() != null) {
			LireApplication.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("ui_action")
					.setAction("echo_given")
					.setLabel(null)
					.setValue(0).build());
		}
	}
}
