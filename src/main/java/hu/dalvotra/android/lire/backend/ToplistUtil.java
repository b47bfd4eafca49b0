/*
 * Fetches leaderboard ("toplist") data from the backend by building one of eight relative paths
 * and sending a GET through the stateful REST client from RestFactory. Each path combines a time
 * range (recent or all-time) with a scope (friends, city, country or the global "score" list).
 * Every public method passes its path to getToplist, which asks for a
 * TopScoredUserDataListResponse and hands the caller's listener to the request, so results and
 * errors reach that listener.
 */
package hu.dalvotra.android.lire.backend;

import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataListResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

public class ToplistUtil {

    private static final String BASE_URL = "stat/top/";

    private static final String SCORE = "score";
    private static final String FRIENDS = "friends";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    /**
     * RECENT carries its own trailing slash so a scope can follow it directly, e.g.
     * URL_RECENT_FRIENDS = "stat/top/" + "recent/" + "friends" = "stat/top/recent/friends".
     */
    private static final String RECENT = "recent/";

    private static final String URL_RECENT_FRIENDS = BASE_URL + RECENT + FRIENDS;
    private static final String URL_RECENT_CITY = BASE_URL + RECENT + CITY;
    /**
     * The global scope uses the "score" segment rather than a word like "global", giving
     * "stat/top/recent/score" and, for all time, "stat/top/score".
     */
    private static final String URL_RECENT_GLOBAL = BASE_URL + RECENT + SCORE;
    private static final String URL_RECENT_COUNTRY = BASE_URL + RECENT + COUNTRY;
    private static final String URL_ALL_TIME_FRIENDS = BASE_URL + FRIENDS;
    private static final String URL_ALL_TIME_CITY = BASE_URL + CITY;
    private static final String URL_ALL_TIME_GLOBAL = BASE_URL + SCORE;
    private static final String URL_ALL_TIME_COUNTRY = BASE_URL + COUNTRY;

    public static void getRecentFriendsToplist(RestCallFinishListener callback) {
        getToplist(URL_RECENT_FRIENDS, callback);
    }

    public static void getRecentCityToplist(RestCallFinishListener callback) {
        getToplist(URL_RECENT_CITY, callback);
    }

    public static void getRecentGlobalToplist(RestCallFinishListener callback) {
        getToplist(URL_RECENT_GLOBAL, callback);
    }

    public static void getRecentCountryToplist(RestCallFinishListener callback) {
        getToplist(URL_RECENT_COUNTRY, callback);
    }

    public static void getAlltimeFriendsToplist(RestCallFinishListener callback) {
        getToplist(URL_ALL_TIME_FRIENDS, callback);
    }

    public static void getAlltimeCityToplist(RestCallFinishListener callback) {
        getToplist(URL_ALL_TIME_CITY, callback);
    }

    public static void getAlltimeGlobalToplist(RestCallFinishListener callback) {
        getToplist(URL_ALL_TIME_GLOBAL, callback);
    }

    public static void getAlltimeCountryToplist(RestCallFinishListener callback) {
        getToplist(URL_ALL_TIME_COUNTRY, callback);
    }


    /**
     * Every public toplist method funnels through here, so changing the client or response class
     * here changes all eight lists at once.
     */
    private static void getToplist(String url, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(url, TopScoredUserDataListResponse.class, callback);
    }
}
