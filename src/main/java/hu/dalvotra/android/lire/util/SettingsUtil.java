/*
 * Stores per-user feature flags and one-time UI markers as boolean app preferences, and keeps the
 * account-level subset in step with the backend. Each getter reads through LireApplication with
 * its own default, and each setter writes back under the same key. loadSettingsFromServer copies
 * the server's settings into the local preferences before notifying its listener, and
 * saveSettingToServer pushes the current local values up. The legal, dialog, call-to-action and
 * first-use markers stay local only.
 */
package hu.dalvotra.android.lire.util;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.UserSettingsRequest;
import hu.dalvotra.android.lire.backend.dao.response.UserSettingsResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.social.facebook.FacebookUtil;

public class SettingsUtil {

    /**
     * Keys under which each flag is saved; renaming one makes existing installs read that flag's
     * default again.
     */
    private static final String PREF_KEY_FACEBOOK_POST_ENABLED = "FACEBOOK_POST_ENABLED";
    private static final String PREF_KEY_NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
    private static final String PREF_KEY_YOUTUBE_UPLOAD_ENABLED = "YOUTUBE_UPLOAD_DEFAULT_ENABLED";
    private static final String PREF_KEY_OBFUSCATE_ENABLED = "OBFUSCATE_ENABLED";
    private static final String PREF_KEY_REPORTER_ENABLED = "REPORTER_ENABLED";
    private static final String PREF_KEY_LEGAL_ACCEPTED = "LEGAL_ACCEPTED";
    private static final String PREF_KEY_BC_ROTATE_SHOW = "BC_ROTATE_SHOWN";
    private static final String PREF_KEY_FOLLOWING_CTA_SHOW = "FOLLOWING_CTA_SHOW";
    private static final String PREF_KEY_FIRST_WATCH = "FIRST_WATCH";
    private static final String PREF_KEY_FIRST_BROADCAST = "FIRST_BROADCAST";

    /**
     * Defaults to true until the user or loadSettingsFromServer stores a value.
     */
    public static boolean isYoutubeUploadEnabled(){
        return LireApplication.getPreferences(PREF_KEY_YOUTUBE_UPLOAD_ENABLED, true);
    }

    public static void setYoutubeUpload(boolean enabled){
        LireApplication.savePreferences(PREF_KEY_YOUTUBE_UPLOAD_ENABLED, enabled);
    }

    /**
     * Defaults to false; loadSettingsFromServer keeps a server-side true only when Facebook post
     * permission is present.
     */
    public static boolean isFacebookPostEnabled(){
        return LireApplication.getPreferences(PREF_KEY_FACEBOOK_POST_ENABLED, false);
    }

    public static void setFacebookPostEnabled(boolean enabled) {
        LireApplication.savePreferences(PREF_KEY_FACEBOOK_POST_ENABLED, enabled);
    }

    /**
     * False until setLegalAccepted(true) is stored; this flag is never sent to the server.
     */
    public static boolean hasLegalAccepted() {
        return LireApplication.getPreferences(PREF_KEY_LEGAL_ACCEPTED, false);
    }

    public static void setLegalAccepted(boolean hasAccepted) {
        LireApplication.savePreferences(PREF_KEY_LEGAL_ACCEPTED, hasAccepted);
    }

    public static void setNotificationEnabled(boolean enabled) {
        LireApplication.savePreferences(PREF_KEY_NOTIFICATION_ENABLED, enabled);
    }

    /**
     * Defaults to true; loadSettingsFromServer overwrites it with the server's
     * notificationFolloweds flag.
     */
    public static boolean isNotificationEnabled() {
        return LireApplication.getPreferences(PREF_KEY_NOTIFICATION_ENABLED, true);
    }

    public static void setObfuscateEnabled(boolean enabled) {
        LireApplication.savePreferences(PREF_KEY_OBFUSCATE_ENABLED, enabled);
    }

    public static boolean isObfuscateEnabled() {
        return LireApplication.getPreferences(PREF_KEY_OBFUSCATE_ENABLED, false);
    }

    public static void setReporterEnabled(boolean enabled) {
        LireApplication.savePreferences(PREF_KEY_REPORTER_ENABLED, enabled);
    }

    public static boolean isReporterEnabled() {
        return LireApplication.getPreferences(PREF_KEY_REPORTER_ENABLED, false);
    }

    public static void setShowRotateBroadcastDialog(boolean shouldShow) {
        LireApplication.savePreferences(PREF_KEY_BC_ROTATE_SHOW, shouldShow);
    }

    /**
     * Defaults to true, so the dialog keeps showing until setShowRotateBroadcastDialog(false) is
     * stored.
     */
    public static boolean haveToShowBroadcasterRotateDialog() {
        return LireApplication.getPreferences(PREF_KEY_BC_ROTATE_SHOW, true);
    }

    public static boolean showFollowingCTAAgain() {
        return LireApplication.getPreferences(PREF_KEY_FOLLOWING_CTA_SHOW, true);
    }

    /**
     * True until setFirstWatch(false) is stored; the first-broadcast marker below works the same
     * way.
     */
    public static boolean isFirstWatch() {
        return LireApplication.getPreferences(PREF_KEY_FIRST_WATCH, true);
    }

    public static void setFirstWatch(boolean wasFirstWatch) {
        LireApplication.savePreferences(PREF_KEY_FIRST_WATCH, wasFirstWatch);
    }

    public static boolean isFirstBroadcast(){
        return LireApplication.getPreferences(PREF_KEY_FIRST_BROADCAST, true);
    }

    public static void setFirstBroadcast(boolean wasFirstBroadcast){
        LireApplication.savePreferences(PREF_KEY_FIRST_BROADCAST, wasFirstBroadcast);
    }

    public static void setShowFollowingCTAAgain(boolean showAgain) {
        LireApplication.savePreferences(PREF_KEY_FOLLOWING_CTA_SHOW, showAgain);
    }

    /**
     * Fetches the user's settings and overwrites the local Facebook, notification,
     * location-hiding, reporter and YouTube flags before passing the raw result on. On failure the
     * local values are left unchanged and only the exception is forwarded; finishedCallback may be
     * null.
     */
    public static void loadSettingsFromServer(final RestCallFinishListener finishedCallback) {
        UserUtil.getUserSettings(new RestCallFinishListener() {
            @Override
            public void onFinish(Object result) {
                // The listener receives a plain Object, so a result of any other type throws
                // ClassCastException here.
                UserSettingsResponse resp = (UserSettingsResponse) result;
                // A server-side true is stored as false when the app lacks Facebook post
                // permission.
                if (resp.facebookPost && !FacebookUtil.hasPostPermission()) {
                    setFacebookPostEnabled(false);
                } else {
                    setFacebookPostEnabled(resp.facebookPost);
                }

                setNotificationEnabled(resp.notificationFolloweds);
                setObfuscateEnabled(resp.hideExactLocation);
                setReporterEnabled(resp.reporter);

                // Upload is enabled locally only with a non-empty linked Google account and the
                // server flag set; an empty googleAccount forces false even when uploadToYouTube
                // is true.
                boolean uploadToYoutubeEnabled = resp.googleAccount != null && !resp.googleAccount.isEmpty() && resp.uploadToYouTube.booleanValue();

                setYoutubeUpload(uploadToYoutubeEnabled);

                if (finishedCallback != null) {
                    finishedCallback.onFinish(result);
                }
            }

            @Override
            public void onException(Exception e) {
                if (finishedCallback != null) {
                    finishedCallback.onException(e);
                }
            }
        });
    }

    /**
     * Sends the five synced flags as currently stored and passes no listener, so the caller learns
     * nothing of the outcome.
     */
    public static void saveSettingToServer() {
        UserSettingsRequest req = new UserSettingsRequest();
        req.facebookPost = isFacebookPostEnabled();
        req.notificationFolloweds = isNotificationEnabled();
        req.uploadToYouTube = isYoutubeUploadEnabled();
        req.reporter = isReporterEnabled();
        req.hideExactLocation = isObfuscateEnabled();
        UserUtil.updateUserSettings(req, null);
    }
}
