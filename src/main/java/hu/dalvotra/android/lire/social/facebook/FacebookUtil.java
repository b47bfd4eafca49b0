/*
 * Wraps the Facebook SDK for login, profile queries, link sharing and permission checks. Every
 * check reads the SDK's current access token rather than state kept here. The three permission
 * lists are the sets that the check methods and the exception mapping test against. Posting an
 * echo first fetches the user's profile from the app backend. It then fills a localized message
 * with the user's name and the stream name, and shares a link only if publish permission is
 * already granted.
 */
package hu.dalvotra.android.lire.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FacebookUtil {
	
	//Facebook utility functions for interacting with Facebook API.
	
	public static final List<String> read_permissions = Arrays.asList("email", "user_about_me", "user_location", "user_website", "user_friends");
	/**
	 * publish_actions is the one permission that postToWallInBackground and hasPostPermission
	 * require.
	 */
	public static final List<String> publish_permissions = Arrays.asList("publish_actions");
	public static final List<String> invite_permissions = Arrays.asList("xmpp_login");
	
	// Executes /me request on Facebook API.
	public static void executeMeRequestAsync(GraphRequest.GraphJSONObjectCallback callback) {
		// Without a valid token no request is sent and the callback is never invoked.
		if (FacebookUtil.isFacebookLoggedIn()) {
			GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback);
			Bundle params = new Bundle();
			// Only the id and age range fields are requested from the Graph API.
			params.putString("fields", "id, age_range");
			request.setParameters(params);
			request.executeAsync();		
		}
	}
	
	// Checks the current access token on the client side only; the token is not validated on the server.
	public static boolean isFacebookLoggedIn() {
		return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
	}
	
	// Logs in to Facebook with read permissions.
	public static void login(Activity activity) {
		// Only read permissions are requested here. Publish permission must be granted some other
		// way before postToWallInBackground will share anything.
		LoginManager.getInstance().logInWithReadPermissions(activity, FacebookUtil.read_permissions);
		
	}
	
	// Posts to wall. Does not create session first!
	public static void postToWallInBackground(Context ctx, String name, String link, String caption, String description, String pictureUrl) {
		// If publish permission is missing, the method returns without sharing or reporting
		// anything. Passing a null callback to share means its outcome is not reported either.
		if (FacebookUtil.hasPermissions(publish_permissions)) {
			ShareApi.share(new ShareLinkContent.Builder()
								.setContentTitle(name)
								.setContentDescription(description)
								.setImageUrl(Uri.parse(pictureUrl))
								.setContentUrl(Uri.parse(link))
								.build(),  null);
		}
	}
	
	/**
	 * Fetches the profile asynchronously. The post happens in onFinish only when a profile comes
	 * back, and a failure shows an exception dialog on the given activity.
	 */
	public static void postEchoingToWall(Activity activity, String streamName, String thumbnailUrl) {
		UserUtil.getMyProfile(new RestCallFinishListener(){

			@Override
			public void onFinish(Object result) {
				if(result != null) {
					UserResponse me = (UserResponse) result;
					String description = activity.getString(R.string.facebook_echo_post);
					// The facebook_echo_post resource is used as a format string, with the user's
					// name first and the stream name second. A null stream name is replaced by an
					// empty string.
					description = String.format(description, me.name, streamName!=null? streamName : "");
					// The app's name and link resources become the post's title and URL, and the
					// thumbnail URL becomes its image.
					FacebookUtil.postToWallInBackground(activity, activity.getString(R.string.app_name), activity.getString(R.string.app_link), null, description, thumbnailUrl);
				}				
			}

			@Override
			public void onException(Exception exception) {
				LireDialogFactory.showExceptionDialog(activity, exception, null);
			}
			
		});
	}
	
	// Checks if the current access token has all the given permissions.
	public static boolean hasPermissions(List<String> permissions) {
		// Returns false when there is no token. An empty list returns true whenever a token
		// exists, because containsAll of nothing is true.
		return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().containsAll(permissions);
	}
	
	public static boolean hasPostPermission() {
		return hasPermissions(publish_permissions);
	}
	
	public static boolean hasInvitePermission() {
		return hasPermissions(invite_permissions);
	}
	
	// Maps a cancelled operation to a more specific exception based on the login state and granted permissions.
	public static Exception getException(Exception exception) {
		// Only an exception of exactly FacebookOperationCanceledException is remapped, and any
		// other class is returned unchanged. The checks run in order: no token, then missing read
		// permissions, then missing publish permissions. If all permissions are granted, the
		// original cancellation is returned.
		if( exception.getClass() == FacebookOperationCanceledException.class) {
			if (AccessToken.getCurrentAccessToken() == null)
				exception = new IllegalStateException("Not logged in!");
			else {
				Set<String> perms = AccessToken.getCurrentAccessToken().getPermissions();
				if (perms == null || !perms.containsAll(read_permissions))
					exception = new FBNoReadPermissions("Session do not continas read permissions!");
				else if (!perms.containsAll(publish_permissions))
					exception = new FBNoPublishPermissions("Session do not contains publish permissions!");
			}
		} 
		return exception;
	}

}
