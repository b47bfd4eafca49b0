/*
 * Logs the user in through the Facebook SDK first and then through the app's backend. `login`
 * either opens the session right away when Facebook is already logged in, or resets state, starts
 * the Facebook login and waits for an access token tracker before going on. `doOpenSession` runs a
 * Graph "me" request, then posts the current Facebook token and id to the backend's "user"
 * endpoint. On success it sets the LOGGED_IN state, stores the backend user id, the Facebook id,
 * the token and its expiry, and starts GCM, config and settings requests. Every failure path ends
 * in the caller's `onException`, and two of them reset to logged out first.
 */
package hu.dalvotra.android.lire.backend.authentication;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.ANGLLoginException;
import hu.dalvotra.android.lire.backend.ConfigUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.LoginRequest;
import hu.dalvotra.android.lire.backend.dao.request.UserSettingsRequest;
import hu.dalvotra.android.lire.backend.dao.response.ConfigResponse;
import hu.dalvotra.android.lire.backend.dao.response.LoginResponse;
import hu.dalvotra.android.lire.backend.notification.GCMHelper;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.social.facebook.FacebookUtil;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.util.SettingsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorLoggedOut implements Authenticator {
	/**
	 * Preference key for the Facebook id of the last successful login, compared on the next login
	 * to detect a different account.
	 */
	private static final String LAST_LOGIN_FB_ID = "LAST_LOGIN_FB_ID";
	private static final String LOGIN_URL = "user";
	/**
	 * An age range minimum at or above this value counts as adult.
	 */
	private static final int UNDERAGE_MIN_THRESHOLD = 18;
	
	/**
	 * Posts the Facebook credentials with the stateful REST client. On success it saves the
	 * returned backend user id and then hands the response on unchanged, and exceptions are
	 * forwarded as they are.
	 */
	private static void loginToLIRE(String facebookAccessToken, String facebookId, final RestCallFinishListener callback) {
		LoginRequest request = new LoginRequest();
		request.facebookAccessToken = facebookAccessToken;
		request.facebookId = facebookId;
		
		RestCallFinishListener loginCallback = new RestCallFinishListener() {
			@Override
			public void onFinish(Object result) {
				LoginResponse response = (LoginResponse)result;
				// Saved before the caller's `onFinish`, so code in that callback can already read
				// the id.
				UserUtil.saveMyUserID(response.id);
				
				callback.onFinish(result);
			}
			
			@Override
			public void onException(Exception e) {
				callback.onException(e);
			}
		};
		RestFactory.getStatefullRest().doPost(LOGIN_URL, request, LoginResponse.class, loginCallback);
	}
	
	/**
	 * Defaults to underage and clears the flag only when `age_range.min` parses and is at least
	 * 18. For example, min 21 gives false, min 17 gives true, and a missing `age_range` throws
	 * `JSONException` and gives true.
	 */
	private static boolean isUnderage (GraphResponse response) {
		boolean underage = true;
		
		JSONObject jsonObject = response.getJSONObject();
		try {
			int ageMin = jsonObject.getJSONObject("age_range").getInt("min");
			if (ageMin >= UNDERAGE_MIN_THRESHOLD) {
				underage = false;
			}
		} catch (JSONException | NullPointerException | NumberFormatException e) {
			//Nothing to do here. If not set or malformed, the user WILL BE underage. 
		}		
		
		return underage;
	}
	
	@Override
	public void onFacebookStateChanged() {

	}

	@Override
	public void login(final Activity activity, final RestCallFinishListener callback) {
		if(FacebookUtil.isFacebookLoggedIn()) {
			doOpenSession(activity, callback);
		} else {
			//Trying to reset the facebook state
			AuthenticationUtil.resetToLoggedOutTransient(new AuthenticationUtil.OnLoggedOutListener() {
				@Override
				public void onLoggedOut() {
					//Not logged in yet, trying to log in
					//Waiting for the access token to change before opening the session
					
					new AccessTokenTracker() {
						
						@Override
						protected void onCurrentAccessTokenChanged(
								AccessToken oldAccessToken,
								AccessToken currentAccessToken) {
							// Stopping first makes this tracker act on one token change only.
							stopTracking();
							// If the token change did not leave Facebook logged in, state is reset
							// and the caller gets a `FacebookException`.
							if(FacebookUtil.isFacebookLoggedIn()==false) {
								AuthenticationUtil.resetToLoggedOut(new AuthenticationUtil.OnLoggedOutListener() {
									@Override
									public void onLoggedOut() {
										callback.onException(new FacebookException("Not logged in for facebook."));
									}
								});
							} else {
								doOpenSession(activity, callback);
							}
						}
					};
					// Started after the tracker is constructed (construction begins tracking), so
					// the resulting token change is not missed.
					FacebookUtil.login(activity);
				}
			});
		}
	}
	
	private void doOpenSession(final Activity activity, final RestCallFinishListener callback) {
		// The Graph response is kept so the age check after the backend login can read it.
		FacebookUtil.executeMeRequestAsync(new GraphRequest.GraphJSONObjectCallback() {
			
			@Override
			public void onCompleted(final JSONObject object, final GraphResponse response) {
				// A Graph error is reported as its exception and the backend is not contacted.
				if (response.getError() != null) {
					callback.onException(response.getError().getException());
				} else {
					try {
						// A null current token or profile throws here and is caught below.
						loginToLIRE(AccessToken.getCurrentAccessToken().getToken(), Profile.getCurrentProfile().getId(), new RestCallFinishListener() {
							
							@Override
							public void onFinish(final Object result) {
								//Yes, logged in.
								AuthenticationUtil.setState(AuthenticationUtil.AuthenticationState.LOGGED_IN);
								//Hide the exact location of an underage user on a new facebook login
								if (!Profile.getCurrentProfile().getId().equals(LireApplication.getPreferences(LAST_LOGIN_FB_ID, "")) && isUnderage(response)) {
									UserSettingsRequest settingsRequest = new UserSettingsRequest();
									settingsRequest.hideExactLocation   = true;
									UserUtil.updateUserSettings(settingsRequest, null);
								}
								
								LireApplication.savePreferences(AuthenticationUtil.PREF_KEY_LOGGEDIN_ONCE, true);
								// Saved after the check above, so that check always compares
								// against the previous login's id.
								LireApplication.savePreferences(LAST_LOGIN_FB_ID, Profile.getCurrentProfile().getId());
								//Activating GCM
								GCMHelper.activateGCM(activity, new RestCallFinishListener() {
									@Override
									public void onFinish(Object result) {
									}

									@Override
									public void onException(Exception e) {
										LireDialogFactory.showExceptionDialog(activity, e, null);
									}
								}); 
								//Calling config
								ConfigUtil.getConfig(new RestCallFinishListener() {

									@Override
									public void onFinish(Object configResult) {
										LireApplication.savePreferences(
												ConfigUtil.KEY_SHARE_URL_BASE, 
												((ConfigResponse)configResult).streamShareURLBase);
									}

									@Override
									public void onException(Exception e) {
									}
								});
								//Loading settings from server
								SettingsUtil.loadSettingsFromServer(new RestCallFinishListener() {
									@Override
									public void onFinish(Object configResult) { 
										
									}

									@Override
									public void onException(Exception e) {
										LireDialogFactory.showExceptionDialog(activity, e, null);
									}
								});
								//Leaving callback
								LireApplication.savePreferences("access_token", AccessToken.getCurrentAccessToken().getToken());
								LireApplication.savePreferences("access_expires", AccessToken.getCurrentAccessToken().getExpires().getTime());
								
								callback.onFinish(result);
							}

							@Override
							public void onException(final Exception e) {
								//Not logged in
								AuthenticationUtil.resetToLoggedOut(new AuthenticationUtil.OnLoggedOutListener() {
									@Override
									public void onLoggedOut() {
										callback.onException(new ANGLLoginException(e.getMessage()));
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception thrown in this block reaches the caller as a generic
						// "Login error." `NullPointerException`, and the original is only printed.
						callback.onException(new NullPointerException("Login error."));
					}
				}
			}
		});
	}

	@Override
	public void logout(final RestCallFinishListener callback) {

	}

}
