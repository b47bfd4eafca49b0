/*
 * Runs a live-broadcast screen: a camera preview, an encoder that publishes over RTMP, live
 * counters and comments while on air, and a finish pane where the user names, tags, deletes or
 * shares the finished stream. onResume builds an encoder with an empty URL, which serves only as
 * the preview. Go-live needs landscape. startStreaming then asks the backend for a stream, and
 * startNanoStream rebuilds the encoder with the returned RTMP address and starts it. The encoder's
 * started event begins the clock, and a successful start also begins stats polling and comment
 * display. stopStreaming is the one teardown path, reached from the stop button, encoder errors, a
 * stop notification, failed starts and onPause. It shows the finish pane only when the encoder was
 * running, and resetUI later clears runningStream and the stats that pane reads.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.ConfigUtil;
import hu.dalvotra.android.lire.backend.TagUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.BroadcastRequest;
import hu.dalvotra.android.lire.backend.dao.request.DeviceInfoRequest;
import hu.dalvotra.android.lire.backend.dao.request.TagsToStreamRequest;
import hu.dalvotra.android.lire.backend.dao.response.CommentResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamStatResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.dao.wrapped.StreamAddress;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.NetworksActivity;
import hu.dalvotra.android.lire.ui.core.BackPressAware;
import hu.dalvotra.android.lire.ui.core.BroadcasterCommentAnimator;
import hu.dalvotra.android.lire.ui.core.CommentStore;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.ui.core.SquarePreview;
import hu.dalvotra.android.lire.util.CameraUtil;
import hu.dalvotra.android.lire.util.NotificationUtil;
import hu.dalvotra.android.lire.util.SettingsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings;
import net.lanvarel.nanoStream.streamer.AspectRatio;
import net.lanvarel.nanoStream.streamer.AudioSettings;
import net.lanvarel.nanoStream.streamer.Logging;
import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;
import net.lanvarel.nanoStream.streamer.NanostreamException;
import net.lanvarel.nanoStream.streamer.Resolution;
import net.lanvarel.nanoStream.streamer.VideoSettings;
import net.lanvarel.nanoStream.streamer.nanoStream;
import net.lanvarel.nanoStream.streamer.nanoStreamSettings;

/**
 * Acts as the encoder's event listener, the click listener for most controls and the back-press
 * handler, so this one instance receives events from all three sources.
 */
public class BroadcasterFragment extends LireFragment implements NanostreamEventListener, View.OnClickListener, BackPressAware {

    /**
     * The requested preview size goes to CameraUtil, and the camera size it returns is what the
     * encoder and the preview actually use.
     */
    private static final int requestedWidth = 320;
    private static final int requestedHeight = 320;
    /**
     * Sets how long a shown comment stays before the next poll. The short and long times derive
     * from this value: 4500 / 2 = 2250 ms and 4500 * 3 / 2 = 6750 ms.
     */
    private static final long POLL_COMMENT_INTERVAL_NORMAL_MILLISECS = 4500;
    /**
     * Comment lengths in characters: at most 10 counts as short, 11 to 40 as normal, and anything
     * longer as long.
     */
    private static final int POLL_COMMENT_LENGTH_NORMAL_MAX = 40;
    private static final int POLL_COMMENT_LENGTH_SHORT_MAX = 10;
    private static final long POLL_COMMENT_INTERVAL_SHORT_MILLISECS = POLL_COMMENT_INTERVAL_NORMAL_MILLISECS/2;
    private static final long POLL_COMMENT_INTERVAL_LONG_MILLISECS = POLL_COMMENT_INTERVAL_NORMAL_MILLISECS * 3 / 2;
    /**
     * Sets the delay before the first poll, and the retry delay when comments are switched off or
     * none are queued.
     */
    private static final long POLL_COMMENT_INTERVAL_DEFAULT_MILLISECS = 5000;

    /**
     * Empty means the profile name has not been loaded yet, so onStart fetches it again.
     * setFinishLayerVisible compares the setup field against this value to tell whether the user
     * typed their own name.
     */
    private String defaultStreamName = "";
    private View baseLayout;
    private Button goLiveBtn;
    private CheckBox flashBtn;
    private Button stopBtn;
    private Button cameraBtn;
    private SquarePreview preview;
    private ViewGroup previewContainer;
    private nanoStream streamLib;
    /**
     * Set when the backend creates a stream and cleared by resetUI. Stats polling, delete, done
     * and the finish pane all read its id, so each of them needs it to be non-null.
     */
    private StreamResponse runningStream;
    private ImageView anglLogo;
    private Animation fadeOut;

    private EditText setupStreamName;

    private RelativeLayout setupScreen;
    private Button setupButton;
    private LinearLayout setupAddTagButton;
    private LinearLayout finishAddTagButton;
    private ImageView setupShareFacebook;
    private ImageView setupShareTwitter;

    private LireSwitch setupPrivateSwitch;
    private TextSwitcher setupPrivateInfo;
    private ViewGroup finishLayout;
    private TextView finishStreamLocation;
    private TextView viewersText;
    private TextView echoesText;
    private EditText finishStreamName;
    private ImageView finishShareFacebook;
    private ImageView finishShareTwitter;
    private ViewGroup finishDeleteBtn;
    private ViewGroup finishDoneBtn;
    /**
     * Read once when the fragment is constructed. A value of -1 makes showShareDialog return
     * without showing anything.
     */
    private int userId = UserUtil.getMyUserID();
    private TextView finishTimeText;
    private TextView timerText;
    private TextView finishViewersText;
    private TextView finishEchoesText;
    /**
     * The encoder targets 128 kbit/s audio at 44100 Hz, with two channels set in initBroadcaster,
     * and 750 kbit/s video at 25 frames per second.
     */
    private int AUDIO_BIT_RATE = 128000;
    private int AUDIO_SAMPLE_RATE = 44100;
    private int VIDEO_BIT_RATE = 750000;
    private int FRAME_RATE = 25;
    /**
     * Passed unchanged into the encoder settings every time initBroadcaster runs.
     */
    private String license = "NANOSTREAM_LICENSE_PLACEHOLDER";

    /**
     * Null when CameraUtil could not read the camera. initBroadcaster then returns early and
     * streamLib stays null, so every camera-dependent button shows the initialization error
     * dialog.
     */
    private Camera.Size resolution;
    /**
     * Chooses the encoder's video source in initBroadcaster. cameraTurnPressed flips it, and the
     * flash button is hidden while the front camera is selected.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * One non-daemon timer serves both the clock task and the stats task. The tasks are cancelled
     * on each stop, and the timer itself in onDestroy. A cancelled TimerTask cannot be scheduled
     * again, so every start builds new task instances.
     */
    private Timer broadcastTimer = new Timer("Broadcast timer", false);
    /**
     * Each task is null when it is not scheduled. The stop methods cancel the task and then null
     * it.
     */
    private TimerTask broadcastTimeTask;
    private TimerTask statPollingTask;
    /**
     * Holds the latest stats snapshot. The first poll only stores it, so a counter changes only
     * when a later poll differs from the stored value. setFinishLayerVisible falls back to 0 while
     * it is null.
     */
    private StreamStatResponse currentBroadcastStatistics;
    /**
     * Written on the timer thread and read on the UI thread when the clock is updated.
     * trackStopStreaming also reads it to report the broadcast length in milliseconds.
     */
    private long currentBroadcastDuration;

    private TextView viewersCountText;
    private TextView echoesCountText;
    private static final String SHARE_NAME = "ANGL";
    private static final String SHARE_DESCRIPTION = "The most fun way to broadcast & watch live videos.";
    private static final String SHARE_CAPTION = "Stream Up Your Life!";
    private static final String SHARE_PICTURE_LINK = "http://media.example/assets/link_sharing.png";

    /**
     * Built lazily once, then reused by every encoder that initBroadcaster builds.
     */
    private Logging.LogSettings logSettings;
    private TextView privateIndicator;
    /**
     * Created once in onCreate, so tags checked in the selector are still there when
     * sendFinishScreenModifications reads them.
     */
    private BroadcasterTagSelector addTagFragment;
    private OrientationEventListener orientationListener;
    /**
     * Starts false, so go-live shows the rotate dialog until the orientation listener reports
     * landscape at least once.
     */
    private boolean wasLandscape;
    /**
     * Makes sure only one encoder-error dialog is open at a time. Only cancelling that dialog
     * clears the flag.
     */
    private boolean nanoErrorDialogShown = false;
    private CheckBox commentToggle;
    /**
     * Created in onCreate without a looper argument, so it binds to the main thread, and
     * pollComments therefore runs on the UI thread.
     */
    private Handler handler;
    private BroadcasterCommentAnimator commentAnimator;
    /**
     * Non-null only between startShowComments and stopShowComments.
     */
    private CommentStore commentStore;

    /**
     * A comment loop that reposts itself. Each run shows at most one queued comment and picks the
     * delay before the next run. For example, a 25-character comment stays on screen for 4500 ms
     * before the next comment is taken.
     */
    private Runnable pollComments = new Runnable() {
        @Override
        public void run() {
            // A null store ends the chain because nothing is reposted.
            if (commentStore == null) { // Error case
                hideComments();
                handler.removeCallbacks(this);
            } else if (!commentToggle.isChecked()) {
                hideComments();
                handler.postDelayed(this,POLL_COMMENT_INTERVAL_DEFAULT_MILLISECS);
            } else if (commentStore.hasNext()) {
                // getNext is called only after hasNext reported a comment.
                CommentResponse comment = commentStore.getNext();
                showComment(comment);
                handler.postDelayed(this,getCommentOnScreenTime(comment));
            } else {
                hideComments();
                handler.postDelayed(this,POLL_COMMENT_INTERVAL_DEFAULT_MILLISECS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTagFragment = new BroadcasterTagSelector();
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseLayout = inflater.inflate(R.layout.fragment_broadcaster, container, false);

        viewersText = (TextView) baseLayout.findViewById(R.id.viewers_text);
        viewersText.setTypeface(getRegularTypeface());
        echoesText = (TextView) baseLayout.findViewById(R.id.echoes_text);
        echoesText.setTypeface(getRegularTypeface());
        timerText = (TextView) baseLayout.findViewById(R.id.timer_text);
        timerText.setTypeface(getBoldTypeface());
        viewersCountText = (TextView) baseLayout.findViewById(R.id.viewers_count_text);
        viewersCountText.setTypeface(getBoldTypeface());
        echoesCountText = (TextView) baseLayout.findViewById(R.id.echoes_count_text);
        echoesCountText.setTypeface(getBoldTypeface());

        goLiveBtn = (Button) baseLayout.findViewById(R.id.start_button);
        goLiveBtn.setOnClickListener(this);
        stopBtn = (Button) baseLayout.findViewById(R.id.stop_button);
        stopBtn.setOnClickListener(this);
        cameraBtn = (Button) baseLayout.findViewById(R.id.camera_button);
        cameraBtn.setOnClickListener(this);
        // Asking for VISIBLE still leaves the switch button hidden on devices with fewer than two
        // cameras.
        setCameraBtnVisibility(View.VISIBLE);
        flashBtn = (CheckBox) baseLayout.findViewById(R.id.flash_button);
        flashBtn.setOnClickListener(this);

        previewContainer = (ViewGroup) baseLayout.findViewById(R.id.preview_container);
        // Empties the container so only one preview surface is attached.
        previewContainer.removeAllViews();
        anglLogo = (ImageView) baseLayout.findViewById(R.id.angl_logo);
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        // Uses the current facing. The field lives on the fragment, so a camera chosen before the
        // view was recreated is kept.
        resolution = CameraUtil.getCameraResolution(facing, requestedWidth, requestedHeight);

        if (resolution != null) {
            preview = new SquarePreview(getActivity(), new Point(resolution.width, resolution.height));
            previewContainer.addView(preview);
        }
        else {
            // The camera hardware info could not be read
            Toast.makeText(getActivity(),"Some error occures during the camera init. Please restart the device",Toast.LENGTH_LONG).show();
        }

        setupButton = (Button) baseLayout.findViewById(R.id.setup_button);
        setupButton.setTypeface(getBoldTypeface());
        // Opens the setup pane. onBackPressed is what closes it.
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupScreen.setVisibility(View.VISIBLE);
            }
        });

        setupScreen = (RelativeLayout) baseLayout.findViewById(R.id.setup_layout);
        TextView setupPrivateTitle = (TextView) baseLayout.findViewById(R.id.setup_private_circle_title);
        setupPrivateTitle.setTypeface(getBoldTypeface());

        setupPrivateSwitch = (LireSwitch) baseLayout.findViewById(R.id.setup_private_circle_switch);
        setupPrivateInfo = (TextSwitcher) baseLayout.findViewById(R.id.setup_private_circle_info);
        setupPrivateInfo.setInAnimation(getActivity(),android.R.anim.slide_in_left);
        setupPrivateInfo.setOutAnimation(getActivity(),android.R.anim.slide_out_right);
        // The private switch flips the info text. The slide direction is swapped so the next flip
        // animates back the other way, and the private indicator follows the switch.
        // startStreaming sends this selected state as the stream's restriction.
        setupPrivateSwitch.setOnSwitchedListener(new LireSwitch.OnSwitchedListener() {
            @Override
            public void onSwitched() {
                setupPrivateInfo.showNext();
                if (setupPrivateSwitch.isSelected()) {
                    setupPrivateInfo.setInAnimation(getActivity(),R.anim.slide_in_right);
                    setupPrivateInfo.setOutAnimation(getActivity(),R.anim.slide_out_left);
                    privateIndicator.setVisibility(View.VISIBLE);
                }
                else {
                    setupPrivateInfo.setInAnimation(getActivity(),android.R.anim.slide_in_left);
                    setupPrivateInfo.setOutAnimation(getActivity(),android.R.anim.slide_out_right);
                    privateIndicator.setVisibility(View.GONE);
                }
            }
        });

        setupStreamName = (EditText) baseLayout.findViewById(R.id.setup_stream_name);
        setupStreamName.setTypeface(getRegularTypeface());
        // The same editor listener is attached to the finish name field, and it only ever reads
        // the finish field.
        setupStreamName.setOnEditorActionListener(streamNameEditorActionListener);

        TextView setupStreamNameInfo = (TextView) baseLayout.findViewById(R.id.setup_stream_name_info);
        setupStreamNameInfo.setTypeface(getRegularTypeface());

        TextView setupAddTagTitle = (TextView) baseLayout.findViewById(R.id.setup_add_tag_title);
        setupAddTagTitle.setTypeface(getBoldTypeface());
        setupAddTagButton = (LinearLayout) baseLayout.findViewById(R.id.setup_add_tag_button);
        setupAddTagButton.setOnClickListener(this);

        TextView setupAddTagText = (TextView) baseLayout.findViewById(R.id.setup_add_tag_text);
        setupAddTagText.setTypeface(getRegularTypeface());

        TextView setupShareText = (TextView) baseLayout.findViewById(R.id.setup_share_title);
        setupShareText.setTypeface(getBoldTypeface());
        setupShareFacebook = (ImageView) baseLayout.findViewById(R.id.setup_share_facebook);
        // Both share icons use one listener. Before a stream exists runningStream is null, so the
        // dialog shares the user-level link.
        setupShareFacebook.setOnClickListener(facebookShareClickListener);
        setupShareTwitter = (ImageView) baseLayout.findViewById(R.id.setup_share_twitter);

        privateIndicator = (TextView) baseLayout.findViewById(R.id.private_indicator);
        privateIndicator.setTypeface(getRegularTypeface());

        /*
         * This ViewGroup contains the finish view.
         */
        finishLayout = (ViewGroup) baseLayout.findViewById(R.id.finish_layout);

        TextView finishTitle = (TextView) baseLayout.findViewById(R.id.finish_title);
        finishTitle.setTypeface(getBoldTypeface());
        TextView finishShareTitle = (TextView) baseLayout.findViewById(R.id.finish_share_title);
        finishShareTitle.setTypeface(getBoldTypeface());
        finishShareFacebook = (ImageView) baseLayout.findViewById(R.id.finish_share_facebook);
        finishShareFacebook.setOnClickListener(facebookShareClickListener);
        finishShareTwitter = (ImageView) baseLayout.findViewById(R.id.finish_share_twitter);

        finishStreamName = (EditText) baseLayout.findViewById(R.id.stream_name);
        finishStreamName.setTypeface(getRegularTypeface());
        finishStreamName.setOnEditorActionListener(streamNameEditorActionListener);

        TextView finishStreamNameInfo = (TextView) baseLayout.findViewById(R.id.finish_stream_name_info);
        finishStreamNameInfo.setTypeface(getRegularTypeface());

        finishStreamLocation = (TextView) baseLayout.findViewById(R.id.stream_location_text);
        finishStreamLocation.setTypeface(getRegularTypeface());

        finishTimeText = (TextView) baseLayout.findViewById(R.id.finish_time_text);
        finishTimeText.setTypeface(getRegularTypeface());
        finishViewersText = (TextView) baseLayout.findViewById(R.id.finish_viewers_text);
        finishViewersText.setTypeface(getRegularTypeface());
        finishEchoesText = (TextView) baseLayout.findViewById(R.id.finish_echoes_text);
        finishEchoesText.setTypeface(getRegularTypeface());
        TextView finishAddTagText = (TextView) baseLayout.findViewById(R.id.finish_add_tag_text);
        finishAddTagText.setTypeface(getRegularTypeface());

        TextView finishDeleteText = (TextView) baseLayout.findViewById(R.id.finish_delete_button_text);
        finishDeleteText.setTypeface(getRegularTypeface());
        TextView finishDoneText = (TextView) baseLayout.findViewById(R.id.finish_done_button_text);
        finishDoneText.setTypeface(getRegularTypeface());

        finishDeleteBtn = (ViewGroup) baseLayout.findViewById(R.id.finish_delete_btn);
        finishDeleteBtn.setOnClickListener(this);
        finishDoneBtn = (ViewGroup) baseLayout.findViewById(R.id.finish_done_btn);
        finishDoneBtn.setOnClickListener(this);
        finishAddTagButton = (LinearLayout) baseLayout.findViewById(R.id.finish_add_tag_button);
        finishAddTagButton.setOnClickListener(this);
        TextView finish_add_tag_text = (TextView) baseLayout.findViewById(R.id.finish_add_tag_text);
        finish_add_tag_text.setTypeface(getRegularTypeface());

        // The sensor listener only tracks whether the device is in landscape. It is enabled in
        // onResume and disabled in onPause.
        orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {

            @Override
            public void onOrientationChanged(int orientation) {
               handleOrientationChange(orientation);
            }
        };

        // Shown at view creation only while the setting asks for it. Pressing OK in the dialog
        // turns that setting off.
        if (SettingsUtil.haveToShowBroadcasterRotateDialog()) {
            showRotateDialog(null);
        }

        TextView comment_text_header = (TextView) baseLayout.findViewById(R.id.comment_text_header);
        comment_text_header.setTypeface(getBoldTypeface());
        TextView comment_text = (TextView) baseLayout.findViewById(R.id.comment_text);
        comment_text.setTypeface(getRegularTypeface());
        commentToggle = (CheckBox) baseLayout.findViewById(R.id.comment_toggle);
        commentAnimator = (BroadcasterCommentAnimator) baseLayout.findViewById(R.id.comment_animator);
        commentAnimator.reset();

        return baseLayout;
    }

    /**
     * Shows no dialog when detached, when the user id is -1, or when the stored share base is
     * empty. Otherwise the link is the base followed by the user id, plus "/" and the stream id
     * when a stream exists. For example, base B, user 7 and stream 42 give "B7/42".
     */
    private void showShareDialog(Activity activity, int userId, StreamResponse broadcast){
        if (activity == null || userId==-1)
            return;

        String urlBase = LireApplication.getPreferences(ConfigUtil.KEY_SHARE_URL_BASE, "");

        if (urlBase.equals(""))
            return;

        String url;

        if (broadcast==null)
            url = urlBase + userId;
        else
            url = urlBase + userId + "/" + broadcast.id;

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        ShareDialog dialog = new ShareDialog(activity);
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (defaultStreamName.equals("")){
            UserUtil.getMyProfile(new RestCallFinishListener() {
                @Override
                public void onFinish(Object response) {
                    defaultStreamName = getDefaultStreamName((UserResponse) response);
                    setupStreamName.setText(defaultStreamName);
                }

                @Override
                public void onException(Exception e) {
                    defaultStreamName = "";
                    setupStreamName.setText(defaultStreamName);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Builds a preview-only encoder with an empty URL and an empty stream name.
        // startNanoStream later replaces it with one that has real values.
        super.onResume();
        initBroadcaster("","");
        orientationListener.enable();
        // Registers the handler so a broadcast stopped through a notification also ends the local
        // broadcast. onPause unregisters it.
        NotificationUtil.setOnBroadcastStoppedListener(broadcastStoppedListener);
        // Paired with unlockInitialRequest in onPause.
        getLireActivity().lockInitialRequest();
    }

    /**
     * Stops any broadcast and releases the encoder so the camera is freed. The next onResume builds
     * a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        // stopStreaming runs before the release because it checks the encoder's running state to
        // stop it and to show the finish pane. Releasing first would skip both.
        stopStreaming();
        if (streamLib != null) {
            streamLib.release();
            streamLib = null;
        }
        orientationListener.disable();
        NotificationUtil.setOnBroadcastStoppedListener(null);
        getLireActivity().unlockInitialRequest();
    }

    @Override
    public void onDestroy() {
        // Timer.cancel ends the timer's thread. Any later attempt to schedule on this timer throws
        // IllegalStateException.
        broadcastTimer.cancel();
        super.onDestroy();
    }

    /**
     * Redraws the go-live button only when the reading crosses between landscape and portrait, not
     * on every sensor event. For example, 270 followed by 280 changes nothing, while 280 followed
     * by 10 switches to portrait.
     */
    private void handleOrientationChange(int orientation) {
        boolean haveToUpdate = false;

        if (isLandscapeOrientation(orientation)) {
            if (!wasLandscape) {
                wasLandscape = true;
                haveToUpdate = true;
            }
        } else {
            if (wasLandscape) {
                wasLandscape = false;
                haveToUpdate = true;
            }
        }

        if (haveToUpdate) {
            setGoLiveColorByOrientation(wasLandscape);
        }
    }

    /**
     * Only the background changes and the button stays clickable. goLivePressed enforces the
     * landscape rule itself.
     */
    private void setGoLiveColorByOrientation(boolean isLandscape) {
        if (isLandscape) {
            goLiveBtn.setBackgroundResource(R.drawable.broadcaster_start_button);
        } else {
            goLiveBtn.setBackgroundResource(R.drawable.broadcaster_go_live_button_disabled);
        }
    }

    /**
     * Rebuilds the encoder from scratch each time. The old instance is released, the settings are
     * assembled, and the new one is constructed and initialized. When the constructor throws,
     * streamLib stays null. The preview is made visible afterwards, whether or not the build
     * worked.
     */
    private void initBroadcaster(String streamUrl, String streamName) {
        if (resolution == null) {
            Log.e("init broadcaster", "There's no calculated resolution!");
            return;
        }

        Log.d("StreamToogle", "init");

        // Lets the encoder lower quality and drop frames on a weak link, down to the MIN_BITRATE
        // and MIN_FPS floors declared near the end of the class.
        AdaptiveBitrateControlSettings abcSettings = new AdaptiveBitrateControlSettings(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP, MIN_BITRATE, 50, MIN_FPS, AUDIO_BIT_RATE);

        // Releases the old encoder first so two instances never hold the camera at once.
        if (streamLib != null) {
            streamLib.release();
            streamLib = null;
        }

        if (logSettings == null) {
            // Logs at INFO. The second argument depends on the application's debug flag.
            logSettings = new Logging.LogSettings(Logging.LogLevel.INFO, LireApplication.DEBUG_MODE ? 1 : 0);
        }

        try {
            VideoSettings vs = new VideoSettings();
            vs.setAspectRatio(AspectRatio.RATIO_KEEP_INPUT);
            vs.setBitrate(VIDEO_BIT_RATE);
            vs.setFrameRate(FRAME_RATE);
            vs.setResolution(new Resolution(resolution.width, resolution.height));
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                vs.setVideoSourceType(nanoStream.VideoSourceType.INTERNAL_FRONT);
            } else {
                vs.setVideoSourceType(nanoStream.VideoSourceType.INTERNAL_BACK);
            }

            AudioSettings as = new AudioSettings();
            as.setBitrate(AUDIO_BIT_RATE);
            as.setChannels(2);
            as.setSamplerate(AUDIO_SAMPLE_RATE);

            nanoStreamSettings nss = new nanoStreamSettings();
            nss.setVideoSettings(vs);
            nss.setHaveVideo(true);
            // Requires preview to be non-null. Both places that build the preview do so whenever
            // resolution is non-null, and the early return above covers the null case.
            nss.setPreviewHolder(preview.getHolder());
            nss.setAudioSettings(as);
            nss.setHaveAudio(true);
            nss.setAbcSettings(abcSettings);
            nss.setLicense(license);
            nss.setLogSettings(logSettings);
            // Empty values give a preview-only encoder. startNanoStream passes in the real server
            // and stream name.
            nss.setStreamUrl(streamUrl);
            nss.setStreamName(streamName);
            // Routes the encoder's status events to onNanostreamEvent.
            nss.setEventListener(this);

            // create new stream instance
            streamLib = new nanoStream(nss);
            // init the stream instance
            streamLib.init();

        } catch (NanostreamException exception) {
            // show error dialog
            LireDialogFactory.showExceptionDialog(getActivity(), exception, null
            );
        }
        // A preview built by cameraTurnPressed stays invisible until this point.
        preview.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when detached, when
     * there is no ConnectivityManager, or when the network list is null.
     */
    public boolean isNetworkAvailable() {
        if (getActivity() != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if (netInfo != null) {
                    for (int i = 0; i < netInfo.length; i++) {
                        if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Skips the toast when the fragment is detached, since there is no context to show it in.
     */
    private void toast(int messageId) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNanostreamEvent(NanostreamEvent event) {
        if (event.GetType() == NanostreamEvent.TYPE_RTMP_STATUS) {
            if (event.GetCode() == NanostreamEvent.CODE_STREAM_STOPPED && runningStream != null && runningStream.id != null) {
                BroadcastUtil.stopStream(runningStream.id, null);
            } else if (NanostreamEvent.CODE_STREAM_ERROR == event.GetCode() || NanostreamEvent.CODE_STREAM_ERROR_CONNECT == event.GetCode()) {
                // Posting through a view makes stopStreaming run on the UI thread, where it
                // changes views.
                stopBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        stopStreaming();
                    }
                });

                if (!nanoErrorDialogShown) {
                    nanoErrorDialogShown = true;
                    LireDialogFactory.showSimpleAlertDialog(
                            getActivity(),
                            R.string.dialog_broadcaster_error,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    nanoErrorDialogShown = false;
                                }
                            }
                    );
                }
            } else if (event.GetCode() == NanostreamEvent.CODE_STREAM_STARTED) {
                // The clock starts on the encoder's own started event, not on the button press, so
                // the duration counts from when the stream actually began.
                startTimerTick();

                anglLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        anglLogo.startAnimation(fadeOut);
                    }
                });
                // When the fade finishes the logo is set to GONE, so it does not jump back after
                // the animation ends.
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        anglLogo.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * The controls switch to the streaming state before the backend call. Without a location, or
     * when the stream isn't created or the encoder doesn't start, stopStreaming puts them back. The
     * encoder isn't running at that point, so no finish screen appears.
     */
    private void startStreaming() {
        // Runs only with an encoder that exists and is not running; anything else gets the error
        // dialog below. The controls switch to their on-air state at once, before the backend
        // call.
        if (streamLib != null && !streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
            setCameraBtnVisibility(View.GONE);
            setupButton.setVisibility(View.GONE);
            goLiveBtn.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
            toast(R.string.broadcaster_starting_toast);

            // No location means no stream request, and stopStreaming restores the controls.
            Location location = getLireActivity().getLocation();
            if (location == null) {
                stopStreaming();
            } else {
                StreamAddress address = getLireActivity().getAddress();

                DeviceInfoRequest info = new DeviceInfoRequest();
                // The network type is filled in only while attached, since it comes through the
                // activity's application.
                if (getActivity() != null) {
                    info.networkType = ((LireApplication) getActivity().getApplication()).getCurrentNetworkType();
                }

                BroadcastRequest broadcastRequest = new BroadcastRequest();
                broadcastRequest.latitude = location.getLatitude();
                broadcastRequest.longitude = location.getLongitude();
                broadcastRequest.address = address;
                broadcastRequest.clientData = info;
                broadcastRequest.restricted = setupPrivateSwitch.isSelected();
                broadcastRequest.uploadToYouTube = SettingsUtil.isYoutubeUploadEnabled();

                // On success the returned RTMP address feeds startNanoStream. On a null result or
                // an exception, stopStreaming restores the idle controls.
                BroadcastUtil.createStream(broadcastRequest, new RestCallFinishListener() {
                    @Override
                    public void onFinish(Object result) {
                        if (result != null) {
                            runningStream = (StreamResponse) result;
                            // Rebuilds the encoder with the real address. The running-state check
                            // right after it is what reveals whether the start worked.
                            startNanoStream(runningStream.rtmpurl);
                            // Stats and comments run only when the encoder really started.
                            if (streamLib != null && streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
                                startShowingStats();
                                trackStartStreaming();
                                startShowComments(runningStream.id);
                            } else {
                                stopStreaming();
                            }
                        } else {
                            stopStreaming();
                        }
                    }

                    @Override
                    public void onException(Exception exception) {
                        LireDialogFactory.showExceptionDialog(getActivity(), exception, null);
                        stopStreaming();
                    }
                });
            }
        } else {
            LireDialogFactory.showExceptionDialog(getActivity(), new IllegalArgumentException("Broadcaster failed to initialize"), null);
        }
    }

    /**
     * Sends an analytics event when a broadcast starts, and only while attached.
     */
    private void trackStartStreaming() {
        if (getActivity() != null) {
            LireApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("start_broadcast")
                    .setValue(0)
                    .build());
        }
    }

    /**
     * Reports the last duration computed by the clock task, in milliseconds.
     */
    private void trackStopStreaming () {
        if (getActivity() != null) {
            LireApplication.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("times_action")
                    .setAction(null)
                    .setLabel("streaming_duration")
                    .setValue(currentBroadcastDuration)
                    .build());
        }
    }

    /**
     * Polling starts before the counters are shown. stopShowingStats uses INVISIBLE rather than
     * GONE, so the layout keeps their space.
     */
    private void startShowingStats(){
        startPollingStats();
        echoesCountText.setVisibility(View.VISIBLE);
        viewersCountText.setVisibility(View.VISIBLE);
        echoesText.setVisibility(View.VISIBLE);
        viewersText.setVisibility(View.VISIBLE);
    }

    private void stopShowingStats(){
        stopPollingStats();
        echoesCountText.setVisibility(View.INVISIBLE);
        viewersCountText.setVisibility(View.INVISIBLE);
        echoesText.setVisibility(View.INVISIBLE);
        viewersText.setVisibility(View.INVISIBLE);
    }

    /**
     * Without a network it only shows a toast. The preview encoder then stays idle, and the
     * caller's running check calls stopStreaming. Otherwise the address is split at its last
     * slash: "a/b/c" becomes the server "a/b" and the stream name "c". The address needs at least
     * one slash, because lastIndexOf returns -1 otherwise and substring(0, -1) throws.
     */
    private void startNanoStream(String url) {
        Log.d(this.getClass().toString(), "stream start time: " + System.currentTimeMillis());
        if (!isNetworkAvailable()) {
            toast(R.string.broadcaster_no_net);
            return;
        } else {
            // The last path segment of the RTMP url is the stream name
            int finalSlashIdx = url.lastIndexOf("/");
            String streamUrl = url.substring(0,finalSlashIdx), streamName = url.substring(finalSlashIdx + 1);
            initBroadcaster(streamUrl, streamName);
            if (streamLib == null) {
                return;
            }

            try {
                // The torch is set again because the encoder was just rebuilt and starts without
                // the previous torch state.
                streamLib.toggleTorch(flashBtn.isChecked());
                streamLib.start();
            } catch (NanostreamException exception) {
                LireDialogFactory.showExceptionDialog(
                        getActivity(), exception, null
                );
                return;
            }
            Log.d(this.getClass().toString(), "stream start finish time: " + System.currentTimeMillis());

        }
    }

    /**
     * Creates a new store for each stream id. The first poll runs 5000 ms after the broadcast
     * starts.
     */
    private void startShowComments(int id) {
        commentStore = new CommentStore(id);
        commentStore.start();
        handler.postDelayed(pollComments,POLL_COMMENT_INTERVAL_DEFAULT_MILLISECS);
    }

    private void showComment(CommentResponse comment) {
        commentAnimator.showNextFromCommentData(comment);
    }
    private void hideComments() {
        commentAnimator.hideEvery();
    }

    /**
     * Picks how long a comment stays by its length. For example, 10 characters give 2250 ms, 40
     * give 4500 ms and 41 give 6750 ms.
     */
    private long getCommentOnScreenTime(CommentResponse comment) {
        long ret;
        if (comment.comment.length() <= POLL_COMMENT_LENGTH_SHORT_MAX) {
            ret = POLL_COMMENT_INTERVAL_SHORT_MILLISECS;
        } else if (comment.comment.length() <= POLL_COMMENT_LENGTH_NORMAL_MAX) {
            ret = POLL_COMMENT_INTERVAL_NORMAL_MILLISECS;
        } else {
            ret = POLL_COMMENT_INTERVAL_LONG_MILLISECS;
        }
        return ret;
    }

    /**
     * Hides what is on screen, stops and drops the store, and removes any queued poll, so no stale
     * comment appears after a stop.
     */
    private void stopShowComments() {
        commentAnimator.hideEvery();
        if(commentStore != null) {
            commentStore.stop();
            commentStore = null;
        }
        handler.removeCallbacks(pollComments);
    }

    /**
     * Can be called safely when idle, in which case it only puts the controls back. The finish
     * pane is filled before the encoder stops and before the clock is cancelled, so it copies the
     * last time shown and the last stats. runningStream is deliberately kept for the finish pane.
     */
    private void stopStreaming() {
        if (streamLib != null && streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
            setFinishLayerVisible();
            streamLib.stop();
            trackStopStreaming();
        }

        goLiveBtn.setVisibility(View.VISIBLE);
        stopBtn.setVisibility(View.GONE);
        stopTimerTick();
        stopShowingStats();

        setCameraBtnVisibility (View.VISIBLE);
        stopShowComments();
    }

    /**
     * Puts the screen back to idle. It runs after delete or done, and from then on the finish
     * actions have no stream to work on.
     */
    private void resetUI(){
        currentBroadcastStatistics = null;
        runningStream = null;
        echoesCountText.setText("0");
        viewersCountText.setText("0");
        setTimeText(0);

        finishLayout.setVisibility(View.GONE);
        anglLogo.setVisibility(View.VISIBLE);
        setupButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == goLiveBtn) {
            goLivePressed();
        } else if (v == stopBtn) {
            stopPressed();
        } else if (v == cameraBtn) {
            cameraTurnPressed();
        } else if (v == flashBtn) {
            flashPressed();
        } else if (v == finishDeleteBtn) {
            finishDeletePressed();
        } else if (v == finishDoneBtn) {
            finishDonePressed();
        } else if (v == finishAddTagButton || v == setupAddTagButton) {
            addTagPressed();
        }
    }

    /**
     * Does nothing when the encoder exists but is not running.
     */
    private void stopPressed() {
        if (streamLib == null) {
            LireDialogFactory.showExceptionDialog(
                    getActivity(), new IllegalArgumentException("Broadcaster failed to initialize"), null
            );
        } else if (streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
            stopStreaming();
        }
    }

    /**
     * Checks in order: the encoder must exist, the device must be in landscape, and the encoder
     * must not already be running.
     */
    private void goLivePressed() {
        if (streamLib == null) {
            LireDialogFactory.showExceptionDialog(
                    getActivity(), new IllegalArgumentException("Broadcaster failed to initialize"), null
            );

        } else if (!wasLandscape) {
            showRotateDialog(null);
        } else if (!streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
            startStreaming();
        }
    }

    /**
     * Readings from 225 to 315 inclusive count as landscape, and so does ORIENTATION_UNKNOWN (for
     * example, a device lying flat). For example, 270 is landscape and 90 is not.
     */
    private boolean isLandscapeOrientation(int orientation) {
        return (orientation >= 225 && orientation <= 315) || orientation == OrientationEventListener.ORIENTATION_UNKNOWN;
    }

    /**
     * Switches cameras by rebuilding everything. Facing is flipped and the flash button is hidden
     * for the front camera. The old encoder is released, the resolution and preview are
     * recomputed, and a new encoder is built. The new preview stays invisible until
     * initBroadcaster shows it.
     */
    private void cameraTurnPressed(){
        if (streamLib == null) {
            LireDialogFactory.showExceptionDialog(
                    getActivity(), new IllegalArgumentException("Broadcaster failed to initialize"), null
            );

        } else {
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                flashBtn.setVisibility(View.INVISIBLE);
            } else {
                facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                flashBtn.setVisibility(View.VISIBLE);
            }

            if (streamLib != null) {
                streamLib.release();
                streamLib = null;
            }

            resolution = CameraUtil.getCameraResolution(facing, requestedWidth, requestedHeight);
            // Without a resolution initBroadcaster builds nothing, as in onCreateView.
            if (resolution != null) {
                preview = new SquarePreview(getActivity(), new Point(resolution.width, resolution.height));
                preview.setVisibility(View.INVISIBLE);
                previewContainer.removeAllViews();
                previewContainer.addView(preview);
            }

            initBroadcaster("","");
        }
    }

    /**
     * Applies the checkbox state directly to the torch of the current encoder.
     */
    private void flashPressed(){
        if (streamLib == null) {
            LireDialogFactory.showExceptionDialog(
                    getActivity(), new IllegalArgumentException("Broadcaster failed to initialize"), null
            );

        } else {
            streamLib.toggleTorch(flashBtn.isChecked());
        }
    }

    /**
     * Requires runningStream, which is set while the finish pane is shown. The UI is reset whether
     * the delete succeeds or fails.
     */
    private void finishDeletePressed() {
        BroadcastUtil.deleteStream(runningStream.id, new RestCallFinishListener() {
            @Override
            public void onFinish(Object response) {
                toast(R.string.broadcaster_stream_deleted_toast);
                resetUI();
            }

            @Override
            public void onException(Exception e) {
                LireDialogFactory.showExceptionDialog(getActivity(),e,null);
                resetUI();
            }
        });
    }

    private void finishDonePressed() {
        // The changes are sent before resetUI because resetUI nulls runningStream, and
        // sendFinishScreenModifications needs its id.
        sendFinishScreenModifications();
        resetUI();
        showInviteDialog();
    }

    /**
     * Adds the selector to the back stack so back pops it. onBackPressed leaves back handling
     * alone while the selector is visible.
     */
    private void addTagPressed() {
        getFragmentManager().beginTransaction()
                .replace(R.id.add_tag_container, addTagFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Tags are sent only when at least one is checked. An empty name field falls back to the
     * default name. The name is URL-encoded before the rename request, so "My stream" is sent as
     * "My+stream". Neither request passes a listener.
     */
    private void sendFinishScreenModifications() {
        List<Integer> selected = addTagFragment.getCheckedItemIds();
        if (selected.size() > 0){
            TagsToStreamRequest request = new TagsToStreamRequest();
            request.tags = selected;
            TagUtil.setStreamTags(runningStream.id,request);
        }

        String streamName = "";
        if (finishStreamName.getText().toString().equals("")) {
            streamName = getDefaultStreamName(runningStream);
        } else {
            streamName = finishStreamName.getText().toString();
        }

        // UTF-8 is a charset every Java platform must support, so in practice the catch branch is
        // never taken.
        try {
            streamName = URLEncoder.encode(streamName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BroadcastUtil.renameStream(runningStream.id,streamName,null);
    }

    /**
     * Shown only for the first broadcast. Either button clears the first-broadcast flag. Closing
     * the dialog any other way leaves the flag set, so the dialog appears again after the next
     * broadcast.
     */
    private void showInviteDialog() {
        if (getActivity() == null || !SettingsUtil.isFirstBroadcast()) {
            return;
        }
        AlertDialog inviteFriendsDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_invite_after_broadcast)
                .setPositiveButton(R.string.dialog_invite_invite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), NetworksActivity.class);
                        intent.putExtra(NetworksActivity.USER_ID, UserUtil.getMyUserID());
                        intent.putExtra(NetworksFragment.EXTRA_KEY_TO_FB_FRIENDS_PAGE, true);
                        startActivity(intent);
                        SettingsUtil.setFirstBroadcast(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsUtil.setFirstBroadcast(false);
                    }
                })
                .create();

        inviteFriendsDialog.show();
    }

    /**
     * Uses the setup name when the user changed it from the default, and otherwise builds the
     * default from runningStream. The counters fall back to 0 without stats, and the time is
     * copied from the clock text as it last read.
     */
    private void setFinishLayerVisible(){
        anglLogo.setVisibility(View.GONE);
        finishLayout.setVisibility(View.VISIBLE);
        if (!setupStreamName.getText().toString().equals(defaultStreamName)) {
            finishStreamName.setText(setupStreamName.getText().toString());
        } else {
            finishStreamName.setText(getDefaultStreamName(runningStream));
        }
        finishStreamLocation.setText(getAddressText(runningStream));

        if (getActivity() != null) {
            finishEchoesText.setText(
                    (currentBroadcastStatistics != null ? currentBroadcastStatistics.echoes : 0)
                            + " " + getString(R.string.broadcast_echoes)
            );

            finishViewersText.setText(
                    (currentBroadcastStatistics != null ? currentBroadcastStatistics.views : 0)
                            + " " + getString(R.string.broadcast_viewers)
            );

            finishTimeText.setText(timerText.getText());
        }
    }

    /**
     * Returns an empty string when detached, when resources are unavailable, or when the stream,
     * its user or the user's name is null. Otherwise it formats the default-name string with the
     * user's name.
     */
    private String getDefaultStreamName (StreamResponse stream){
        return getActivity() == null ? "" : getResources() == null ? "" : stream == null ? "" : stream.user == null ? "" : stream.user.name == null ? "" : getResources().getString(R.string.broadcaster_default_stream_name, stream.user.name);
    }

    /**
     * Same chain of fallbacks as the stream-based overload above, but starting from a profile
     * instead of a stream.
     */
    private String getDefaultStreamName (UserResponse user){
        return getActivity() == null ? "" : getResources() == null ? "" : user == null ? "" : user.name == null ? "" : getResources().getString(R.string.broadcaster_default_stream_name, user.name);
    }

    /**
     * On Done, an empty finish name is refilled with the default. Returning false leaves the
     * action unconsumed, so the standard Done handling still runs.
     */
    private TextView.OnEditorActionListener streamNameEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                if(finishStreamName.getText().toString().equals("")){
                    finishStreamName.setText(defaultStreamName);
                }
            }
            return false;
        }
    };

    /**
     * Shares the current stream when there is one, and otherwise the user-level link.
     */
    private View.OnClickListener facebookShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showShareDialog(getActivity(), userId, runningStream);

        }
    };


    /**
     * Runs on the timer thread every 2000 ms, starting immediately. waitingForStats skips ticks
     * while a request is still out, so at most one request is pending at a time. runningStream
     * must be non-null, which holds because polling starts only after the stream was created.
     */
    private void startPollingStats (){
        statPollingTask = new TimerTask() {
            boolean waitingForStats = false;
            @Override
            public void run() {
                if (waitingForStats){
                    return;
                }
                waitingForStats = true;

                BroadcastUtil.getStreamStatistics(runningStream.id, new RestCallFinishListener() {
                    @Override
                    public void onFinish(Object response) {
                        waitingForStats = false;
                        if (response==null)
                            return;
                        StreamStatResponse newStats = (StreamStatResponse) response;
                        // A counter is updated and blinked only when its value differs from the
                        // previous snapshot. The first response only becomes the baseline.
                        if (currentBroadcastStatistics != null){
                            if (newStats.echoes != currentBroadcastStatistics.echoes){
                                echoesCountText.setText(String.valueOf(newStats.echoes));
                                blinkTextView(echoesCountText);
                            }
                            if (newStats.views != currentBroadcastStatistics.views) {
                                viewersCountText.setText(String.valueOf(newStats.views));
                                blinkTextView(viewersCountText);
                            }
                        }
                        currentBroadcastStatistics = newStats;
                    }

                    @Override
                    public void onException(Exception e) {
                        waitingForStats = false;
                        LireDialogFactory.showExceptionDialog(getActivity(),e,null);
                    }
                });
            }
        };
        broadcastTimer.scheduleAtFixedRate(statPollingTask, 0, 2000);
    }

    private void stopPollingStats() {
        if (statPollingTask!=null) {
            statPollingTask.cancel();
            statPollingTask = null;
        }

    }

    /**
     * Animates the text color from white to red and back. Two 200 ms passes in reverse mode take
     * 400 ms in all. ArgbEvaluator blends the color channels separately, where plain int
     * interpolation would produce wrong colors.
     */
    private void blinkTextView(TextView textView){
        ValueAnimator backForthAnimation = ObjectAnimator.ofInt(textView, "textColor", new int[] { Color.WHITE,getResources().getColor(R.color.lire_red)});
        backForthAnimation.setDuration(200);
        backForthAnimation.setEvaluator(new ArgbEvaluator());
        backForthAnimation.setRepeatCount(1);
        backForthAnimation.setRepeatMode(ValueAnimator.REVERSE);
        backForthAnimation.start();
    }

    private void setTimeText(long currentBroadcastDuration) {
        timerText.setText(convertMillisToString(currentBroadcastDuration));
    }

    /**
     * Splits the milliseconds into hours and the remaining minutes and seconds, and adds the hours
     * field only when it is non-zero. For example, 3725000 ms gives 1 h, 62 - 60 = 2 min and 3725
     * - 3720 = 5 s, shown as "01:02:05", while 65000 ms gives "01:05".
     */
    private String convertMillisToString(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long mins = TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long secs = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, secs);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
        }
    }

    /**
     * startTime is captured when the task is built, so each broadcast counts from zero.
     * elapsedRealtime is monotonic, so changing the wall clock does not affect the count. Every
     * 500 ms the elapsed time is posted to the UI thread, and the first tick also blinks the
     * clock.
     */
    private void startTimerTick(){
        broadcastTimeTask = new TimerTask() {
            long startTime = SystemClock.elapsedRealtime();
            boolean firstTick = true;
            @Override
            public void run() {
                currentBroadcastDuration = SystemClock.elapsedRealtime() - startTime;
                // TimerTask runs on the timer's own thread, so the view update goes through post
                // to reach the UI thread.
                timerText.post(new Runnable() {
                    @Override
                    public void run() {
                        setTimeText(currentBroadcastDuration);
                        if (firstTick) {
                            blinkTextView(timerText);
                            firstTick = false;
                        }
                    }
                });
            }
        };
        broadcastTimer.scheduleAtFixedRate(broadcastTimeTask, 0, 500);
    }

    private void stopTimerTick(){
        if (broadcastTimeTask!=null) {
            broadcastTimeTask.cancel();
            broadcastTimeTask = null;
        }
    }

    /**
     * These floors are passed to the adaptive bitrate settings in initBroadcaster.
     */
    private static final int MIN_BITRATE = 150000;
    private static final int MIN_FPS = 8;

    /**
     * Acts only when the id matches the current stream and the encoder is running. It then tears
     * down like a stop and shows a network-error toast.
     */
    private NotificationUtil.OnBroadcastStoppedListener broadcastStoppedListener = new NotificationUtil.OnBroadcastStoppedListener() {
        @Override
        public void onBroadcastStopped(int streamId){
            if (runningStream != null && runningStream.id == streamId) {
                if (streamLib != null && streamLib.hasState(nanoStream.EncoderState.RUNNING)) {
                    stopStreaming();
                    Toast.makeText(getActivity(),R.string.broadcaster_network_error_toast,Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * With fewer than two cameras the switch button is always INVISIBLE, whatever visibility was
     * requested.
     */
    private void setCameraBtnVisibility (int visibility){
        if (Camera.getNumberOfCameras() < 2) {
            cameraBtn.setVisibility(View.INVISIBLE);
        } else {
            cameraBtn.setVisibility(visibility);
        }
    }

    /**
     * Joins country, city, street and street number, putting ", " before a part only when the part
     * just before it is present. With all four present the result is "A, B, C, 5". It returns null
     * when the stream has no address, and the stream itself must be non-null.
     */
    private String getAddressText(StreamResponse runningStreamData) {
        String address = null;

        if (runningStreamData.address != null) {
            StringBuilder addressBuilder = new StringBuilder();

            if (runningStreamData.address.country != null) {
                addressBuilder.append(runningStreamData.address.country);
            }

            if (runningStreamData.address.city != null) {
                if (runningStreamData.address.country != null) {
                    addressBuilder.append(", ");
                }
                addressBuilder.append(runningStreamData.address.city);
            }

            if (runningStreamData.address.street != null) {
                if (runningStreamData.address.city != null) {
                    addressBuilder.append(", ");
                }
                addressBuilder.append(runningStreamData.address.street);
            }

            if (runningStreamData.address.streetNumber != null) {
                if (runningStreamData.address.street != null) {
                    addressBuilder.append(", ");
                }
                addressBuilder.append(runningStreamData.address.streetNumber);
            }

            address = addressBuilder.toString();
        }
        return address;
    }

    /**
     * OK turns off the setting behind the rotate dialog shown at view creation. goLivePressed
     * still shows this dialog whenever the device is not in landscape. The optional listener runs
     * after the setting is saved, and every caller here passes null.
     */
    private void showRotateDialog(final DialogInterface.OnClickListener onClickListener) {
        if (getActivity() != null) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.broadcaster_rotate_dialog)
                    .setPositiveButton(R.string.broadcaster_rotate_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsUtil.setShowRotateBroadcastDialog(false);

                            if (onClickListener != null) {
                                onClickListener.onClick(dialog, which);
                            }
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (!addTagFragment.isVisible()) {
            if (setupScreen.getVisibility() == View.VISIBLE) { // onBackPressed when on setup pane
                setupScreen.setVisibility(View.GONE);
                setupScreen.scrollTo(0, 0);
                handled = true;
            }
        }
        return handled;
    }

}
