/*
 * Sends an exception hit to the application's analytics tracker, skipped in debug mode or when no
 * activity is given.
 */
package hu.dalvotra.android.lire.util;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;

import hu.dalvotra.android.lire.LireApplication;

public class AnalyticsUtil {
    public static final String CATEGORY_UI_ACTION = "ui_action";
    public static final String CATEGORY_TIMED_ACTION = "times_action";
    public static final String CATEGORY_PLAYBACK = "playback";

    public static final String ACTION_BUTTON_PRESS = "button_press";
    public static final String ACTION_VIDEO_PLAY = "play_video";
    public static final String ACTION_ECHO_GIVEN = "echo_given";

    public static final String LABEL_STREAMING_DURATION = "streaming_duration";
    public static final String LABEL_START_BC_PRESSED = "start_broadcast";
    public static final String LABEL_VIDEO_START = "start_video";

    public static void sendException(Activity activity, String message, Throwable throwable) {
        if (activity != null && !LireApplication.DEBUG_MODE) {
            // The hit field is keyed by the message text and holds the activity's class name as
            // its value.
            LireApplication.tracker.send(new HitBuilders.ExceptionBuilder().set(message, activity.getClass().getName()).build());
        }
    }
}
