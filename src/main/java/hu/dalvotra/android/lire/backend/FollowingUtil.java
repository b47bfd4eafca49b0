/*
 * Maps follow relations between users onto the "social/following" endpoints, with one static call
 * per action, each sent through the stateful REST instance. The URL "social/following/{id}" serves
 * three verbs: PUT follows that user, DELETE unfollows them, and GET lists whom that user follows.
 * Only setExtendedFollowing returns the RestExecuteTask the REST layer hands back; the other
 * methods discard it.
 */
package hu.dalvotra.android.lire.backend;

import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.backend.rest.core.RestExecuteTask;

/**
 * This class is a utility for handling follow-relations between users.
 */
public class FollowingUtil {
	
	private static final String URL_FOLLOWING = "social/following";
	private static final String SUBURL_FOLLOWERS = "/followers";
	private static final String SUBURL_ENABLE_FOLLOWER = "/enable/";
	private static final String SUBURL_DISABLE_FOLLOWER = "/disable/";
	private static final String SUBSUBURL_EVENTLIKE_FOLLOW = "/eventlike";

	/**
	 * The method is for following a user.
	 * @param userId User ID of the followed user.
	 * 
	 */
	public static void follow(
			final int userId, 
			final RestCallFinishListener callback) {
		final String url = URL_FOLLOWING + "/" + userId;
		RestFactory.getStatefullRest().doPut(
				url,
				null,
				null,
				callback);
	}
	
	/**
	 * The method is for unfollowing a user.
	 * 
	 */
	public static void unFollow(
			final int userId, 
			final RestCallFinishListener callback) {
		final String url = URL_FOLLOWING + "/" + userId;
		// Same URL as follow, with DELETE in place of PUT.
		RestFactory.getStatefullRest().doDelete(
				url,
				null,
				callback);
	}
	
	/**
	 * These two lists carry no user ID in the path; the variants below insert "/{id}" before the
	 * optional "/followers".
	 */
	public static void getFollowedList(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_FOLLOWING,
				BasicUserDataListResponse.class,
				callback);
	}
	
	public static void getFollowerList(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_FOLLOWING + SUBURL_FOLLOWERS,
				BasicUserDataListResponse.class,
				callback);
	}
	
	public static void getUserFollowedList(
			final int userId, 
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_FOLLOWING + "/" + userId,
				BasicUserDataListResponse.class,
				callback);
	}
	
	public static void getUserFollowerList(
			final int userId, 
			final RestCallFinishListener callback) {
		// User 9 gives "social/following/9/followers".
		RestFactory.getStatefullRest().doGet(
				URL_FOLLOWING + "/" + userId + SUBURL_FOLLOWERS,
				BasicUserDataListResponse.class,
				callback);
	}	
	
	public static void enableFollower(
			final int userId, 
			final RestCallFinishListener callback) {
		// The ID comes after the action segment here, e.g. user 9 gives
		// "social/following/enable/9", while the follow URLs put the ID first.
		RestFactory.getStatefullRest().doPut(
				URL_FOLLOWING + SUBURL_ENABLE_FOLLOWER + userId,
				null,
				null,
				callback);
	}
	
	public static void disableFollower(
			final int userId, 
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPut(
				URL_FOLLOWING + SUBURL_DISABLE_FOLLOWER + userId,
				null,
				null,
				callback);
	}	
	
	public static RestExecuteTask setExtendedFollowing(
			final int userId, 
			boolean isExtendedFollow,
			final RestCallFinishListener callback) {
		// User 9 gives "social/following/9/eventlike". true sends a PUT to that URL, false sends a
		// DELETE, and the caller gets the resulting task back in either case.
		String url = URL_FOLLOWING + "/" + userId + SUBSUBURL_EVENTLIKE_FOLLOW;
		return isExtendedFollow ? 
				RestFactory.getStatefullRest().doPut(
						url,
						null,
						null,
						callback) :
				RestFactory.getStatefullRest().doDelete(
						url,
						null,
						callback);
	}
}
