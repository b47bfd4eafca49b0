/*
 * Wraps the backend's user, social and settings endpoints, each method composing a relative path
 * from the constants and passing an optional request body, the expected response class and the
 * caller's listener to a client from RestFactory. It also keeps the current user's id in
 * application preferences; getMyUserID reads it for the echo paths and for isMe. Most calls use
 * getStatefullRest, while the three-argument sendMyLocation sets a country code on
 * getStatefulRestWithHeader before posting. The search and circle methods return the
 * RestExecuteTask so callers can keep a handle on the request.
 */
package hu.dalvotra.android.lire.backend;

import android.net.Uri;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.dao.request.AddCircleRequest;
import hu.dalvotra.android.lire.backend.dao.request.InviteRequest;
import hu.dalvotra.android.lire.backend.dao.request.LocationRequest;
import hu.dalvotra.android.lire.backend.dao.request.NotificationRequest;
import hu.dalvotra.android.lire.backend.dao.request.RemoveCircleRequest;
import hu.dalvotra.android.lire.backend.dao.request.UserSettingsRequest;
import hu.dalvotra.android.lire.backend.dao.request.UserUpdateRequest;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventIDResponse;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserSettingsResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.backend.rest.core.RestExecuteTask;

/**
 * Utility to get user data
 * <p/>
 */
public class UserUtil {

    public static final String PREF_KEY_MY_ID = "MY_ID";
    /**
     * Sentinel used as the default when no id is stored and written back on logout; saveMyUserID
     * refuses negatives, so it is never stored through that method.
     */
    public static final int INVALID_USER_ID = -1;

    private static final String SUBURL_ME = "me";
    /**
     * SUBURL_ME has no trailing slash, so the "/" is added when joining; with URL_USER the friends
     * path becomes "user/me/friends".
     */
    private static final String SUBURL_FRIENDS = SUBURL_ME + "/" + "friends";
    private static final String SUBURL_LOCATION = SUBURL_ME + "/" + "location";
    private static final String SUBURL_SETTINGS = SUBURL_ME + "/" + "settings";
    private static final String URL_USER = "user/";

    private static final String URL_SOCIAL = "social/";
    private static final String SUBURL_ECHO = "echo/";
    private static final String SUBURL_ECHO_TO = "to/";
    private static final String SUBURL_ECHO_FROM = "from/";

    private static final String SUBURL_INVITE = "invite/";
    private static final String SUBURL_CIRCLE = "circle/";
    private static final String SUBURL_SEARCH = "search";
    /**
     * The query is appended to the search path as is, so the value after "=" must already be
     * URL-encoded, which searchANGLUsers does.
     */
    private static final String QUERY_SEARCH_NAME = "?name=";

    private static final String CIRCLE_ADD = "add";
    private static final String CIRCLE_REMOVE = "remove";

    public static void getMyProfile(RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(URL_USER + SUBURL_ME,
                UserResponse.class, callback);
    }

    public static void updateMyProfile(UserUpdateRequest request, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doPost(URL_USER + SUBURL_ME, request,
                UserResponse.class, callback);
    }

    /**
     * The int id is appended as decimal text, e.g. userId 42 gives "user/42"; setNotifications
     * posts to this same path.
     */
    public static void getUserProfile(int userId, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(URL_USER + userId, UserResponse.class, callback);
    }

    public static void getFriends(RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(URL_USER + SUBURL_FRIENDS,
                FriendDataListResponse.class, callback);
    }

    public static void getEchoedTo(RestCallFinishListener callback) {
        // The path ends in the stored id, so with no saved id it becomes "social/echo/to/-1".
        RestFactory.getStatefullRest().doGet(URL_SOCIAL + SUBURL_ECHO + SUBURL_ECHO_TO + getMyUserID(),
                BasicUserDataListResponse.class, callback);
    }

    public static void getEchoedFrom(RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(URL_SOCIAL + SUBURL_ECHO + SUBURL_ECHO_FROM + getMyUserID(),
                BasicUserDataListResponse.class, callback);
    }

    public static void inviteFacebookFriend(InviteRequest request,
                                            RestCallFinishListener callback) {
        // The response class is null, so no typed response is requested and the listener only
        // learns how the call ended.
        RestFactory.getStatefullRest().doPost(URL_SOCIAL + SUBURL_INVITE, request, null, callback);
    }

    public static void setNotifications(int userId, NotificationRequest request,
                                        RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doPost(URL_USER + userId, request, null, callback);
    }

    /**
     * Posts to the same "user/me/location" path as sendMyLocation; the difference is that this one
     * asks for an EventIDResponse.
     */
    public static void getEventByLocation(LocationRequest request, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doPost(URL_USER + SUBURL_LOCATION, request,
                EventIDResponse.class, callback);
    }

    public static void sendMyLocation(LocationRequest request, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doPost(URL_USER + SUBURL_LOCATION, request, null, callback);
    }

    public static void sendMyLocation(LocationRequest request, String countryCode, RestCallFinishListener callback) {
        // The country code is set first so that the following post, made through the same factory
        // method, can carry it.
        RestFactory.getStatefulRestWithHeader().setCountryCode(countryCode);
        RestFactory.getStatefulRestWithHeader().doPost(URL_USER + SUBURL_LOCATION, request, null, callback);
    }

    public static void updateUserSettings(UserSettingsRequest request, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doPost(URL_USER + SUBURL_SETTINGS, request, null, callback);
    }

    public static void getUserSettings(RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(URL_USER + SUBURL_SETTINGS,
                UserSettingsResponse.class, callback);
    }

    public static int getMyUserID() {
        // Returns INVALID_USER_ID when nothing has been saved yet or after a logout reset it.
        return LireApplication.getPreferences(PREF_KEY_MY_ID, INVALID_USER_ID);
    }

    public static void saveMyUserID(int userID) {
        // Negative ids are ignored, so a previously stored id stays in place; zero is accepted.
        if (userID >= 0) {
            LireApplication.savePreferences(PREF_KEY_MY_ID, userID);
        }
    }

    public static boolean isMe(int userID) {
        // With no saved id this compares against -1, so isMe(-1) is true in that case.
        return userID == (getMyUserID());
    }

    public static RestExecuteTask searchANGLUsers(String queryName, RestCallFinishListener callback) {
        // Uri.encode percent-escapes the name so spaces or "&" cannot break the query, e.g. "Ann
        // Lee" becomes "Ann%20Lee".
        String encodedName = Uri.encode(queryName);
        return RestFactory.getStatefullRest().doGet(URL_USER + SUBURL_SEARCH + QUERY_SEARCH_NAME + encodedName,
                FriendDataListResponse.class, callback);
    }

    public static RestExecuteTask setPrivateCircle(int userId, boolean add, RestCallFinishListener callback) {
        // The same flag picks both the path and the body type: true gives "social/circle/add" with
        // an AddCircleRequest, false gives "social/circle/remove" with a RemoveCircleRequest.
        String remainingUrl = add ? CIRCLE_ADD : CIRCLE_REMOVE;
        String url = URL_SOCIAL + SUBURL_CIRCLE + remainingUrl;

        return RestFactory.getStatefullRest().doPost(url,
                add ? new AddCircleRequest(userId) : new RemoveCircleRequest(userId),
                null, callback);
    }

    /**
     * A GET on the bare "social/circle/" path lists the circle members as basic user data.
     */
    public static RestExecuteTask getMyPrivateCircle(RestCallFinishListener callback) {
        return RestFactory.getStatefullRest().doGet(URL_SOCIAL + SUBURL_CIRCLE,
                BasicUserDataListResponse.class, callback);
    }
}
