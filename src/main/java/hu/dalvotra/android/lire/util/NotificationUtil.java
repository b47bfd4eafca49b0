/*
 * Builds and shows system notifications, both plain ones and those driven by GCM push messages. A
 * GCM message is either a stream-stop signal, passed to a registered static listener, or a content
 * message that goes through type and user-setting filters before showSimpleNotification posts it.
 * Tapping a posted notification can open a given activity with extras.
 */
package hu.dalvotra.android.lire.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.notification.GCMHelper;
import hu.dalvotra.android.lire.backend.notification.GCMMessage;

import java.util.Random;

public class NotificationUtil {

    public interface OnBroadcastStoppedListener {

        void onBroadcastStopped(int streamId);
    }

    /**
     * Only one listener is held; each call to the setter replaces the previous one, and null turns
     * the callback off.
     */
    private static OnBroadcastStoppedListener broadcastStoppedListener;

    public static void setOnBroadcastStoppedListener(OnBroadcastStoppedListener broadcastStoppedListener) {
        NotificationUtil.broadcastStoppedListener = broadcastStoppedListener;
    }

    public static void showSimpleNotification(final Context context, final String title, final String message,
                                              final Class<?> activityClass, final Bundle extras) {
        // One random value in 0 to 2999 serves as both the notification id and the PendingIntent
        // request code, so separate notifications usually neither replace each other nor share an
        // intent.
        int resultCode = new Random().nextInt(3000);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message));

        // Without an activity class the notification has no tap action and only clears on swipe.
        if (activityClass != null) {
            Intent resultIntent = new Intent(context, activityClass);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.setAction(Intent.ACTION_MAIN);
            if (extras != null) {
                resultIntent.putExtras(extras);
            }

            // FLAG_ONE_SHOT lets the intent fire once, so a second tap on the same notification
            // does nothing.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, resultCode, resultIntent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(resultCode, builder.build());
    }

    public static void showGCMNotification(final Context context, final GCMMessage message) {
        if (message == null || message.type == null)
            return;

        // A stop message missing a stream id, or arriving with no listener set, falls through to
        // the notification branch below.
        if (message.type.equals(GCMMessage.TYPE_STREAM_STOP) && message.streamId != null && broadcastStoppedListener != null) {
            int streamId = -1;
            try {
                // A non-numeric stream id drops the message silently instead of calling the
                // listener with -1.
                streamId = Integer.parseInt(message.streamId);
            } catch (NumberFormatException nfe) {
                return;
            }

            broadcastStoppedListener.onBroadcastStopped(streamId);
        } else {
            if (message.message == null || !haveToShowNotification(message)) {
                return;
            }

            showSimpleNotification(context,
                    GCMHelper.getNotificationTitleByType(context, message.type), message.message,
                    GCMHelper.getNotificationActivityByType(context, message.type),
                    GCMHelper.getNotificationExtraByType(context, message));
        }
    }

    /**
     * Area messages always show; reporter messages need the reporter setting; echo-received
     * messages never show; the five followed, app, friend and top-user types need the notification
     * setting; any other type is suppressed.
     */
    private static boolean haveToShowNotification(GCMMessage msg) {
        if (GCMMessage.TYPE_AREA.equals(msg.type) || (GCMMessage.TYPE_REPORTER.equals(msg.type) && SettingsUtil.isReporterEnabled())) {
            return true;
        } else if (GCMMessage.TYPE_ECHO_RECEIVED.equals(msg.type)) {
            return false;
        } else if ((GCMMessage.TYPE_FOLLOWED_BROADCAST.equals(msg.type) || GCMMessage.TYPE_FOLLOWED_ECHO.equals(msg.type) || GCMMessage.TYPE_APP_MESSAGE.equals(msg.type)
                || GCMMessage.TYPE_NEW_USER_FRIEND.equals(msg.type) || GCMMessage.TYPE_TOPUSER_BROADCAST.equals(msg.type)) && SettingsUtil.isNotificationEnabled()) {
            return true;
        }

        return false;
    }
}
