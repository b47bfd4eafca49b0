/*
 * Runs Google sign-in. It opens GoogleAuthWebDialog with the email, profile and YouTube scopes and
 * sends any returned authorization code to the backend as a user setting. Once the backend accepts
 * the code, it stores it in preferences, where hasAuthenticated checks for it and
 * invalidateAuthentication clears it to an empty string. The listener hears authenticated on
 * success and onException on a backend failure. It hears failed when the dialog is cancelled or
 * returns no code.
 */
package hu.dalvotra.android.lire.social.google;

import android.content.Context;
import android.content.DialogInterface;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.UserSettingsRequest;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

public class GoogleAuthenticator {
	
	public static final String PREF_KEY_GOOGLE_AUTH_CODE = "GOOGLE_AUTH_CODE";
	
	public static void authenticate(Context context, final OnGoogleAuthListener listener) {
		GoogleAuthWebDialog googleAuthWebDialog = new GoogleAuthWebDialog(context);
		// The three scopes are joined with single spaces, the separator the OAuth scope parameter
		// uses.
		googleAuthWebDialog.setScope(GoogleAuthWebDialog.EMAIL_SCOPE + " " + GoogleAuthWebDialog.PROFILE_SCOPE + " " + GoogleAuthWebDialog.YOUTUBE_SCOPE);
		googleAuthWebDialog.setOnAuthenticatedListener(new GoogleAuthWebDialog.OnAuthenticatedListener() {
			@Override
			public void authenticated(final String token) {
				// A null or empty code leads to failed rather than onException, so the empty check
				// in sendAuthCodeToServer is not reached from this path.
				if(token!=null && !token.equals("")) {
					sendAuthCodeToServer(token, listener);
				} else if(listener!=null) {
					listener.failed();
				}
			}
		});
		googleAuthWebDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(listener!=null) {
					listener.failed();
				}			
			}
		});
		googleAuthWebDialog.show();
	}
	
	private static void sendAuthCodeToServer(final String token, final OnGoogleAuthListener listener) {
		if(token!=null && !token.equals("")) {
			UserSettingsRequest userSettingsRequest = new UserSettingsRequest();
			userSettingsRequest.googleAuthCode = token;
			UserUtil.updateUserSettings(userSettingsRequest, new RestCallFinishListener(){
	
				@Override
				public void onFinish(Object result) {
					// The code is saved only after the backend call succeeds, so a failed upload
					// leaves hasAuthenticated returning its previous value.
					LireApplication.savePreferences(PREF_KEY_GOOGLE_AUTH_CODE, token);
					if(listener!=null) {
						listener.authenticated(token);
					}
				}
	
				@Override
				public void onException(Exception exception) {
					if(listener!=null) {
						listener.onException(exception);
					}
				}
			});
		} else {
			if(listener!=null) {
				listener.onException(new Exception("Null or empty authentication token."));
			}
		}
	}
	
	public static boolean hasAuthenticated() {
		// Returns true for any non-empty stored code, without checking that code with Google or
		// the backend.
		return !LireApplication.getPreferences(PREF_KEY_GOOGLE_AUTH_CODE, "").equals("");
	}
	
	public static void invalidateAuthentication() {
		LireApplication.savePreferences(PREF_KEY_GOOGLE_AUTH_CODE, "");
	}
	
	public interface OnGoogleAuthListener {
		void authenticated(String token);
		void onException(Exception exception);
		void failed();
	}
}
