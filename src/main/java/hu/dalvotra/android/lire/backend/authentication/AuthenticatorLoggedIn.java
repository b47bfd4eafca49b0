/*
 * Handles the logged-in state: login just reports success, logout resets to logged out and then
 * signals the caller, and a Facebook change with a missing or expired access token triggers a
 * reset.
 */
package hu.dalvotra.android.lire.backend.authentication;

import android.app.Activity;

import com.facebook.AccessToken;

import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

public class AuthenticatorLoggedIn implements Authenticator {

    @Override
    public void login(Activity activity, RestCallFinishListener callback) {
        callback.onFinish(null);//already logged in: only reports success, no actual login happens
    }

    @Override
    public void logout(final RestCallFinishListener callback) {
        AuthenticationUtil.resetToLoggedOut(new AuthenticationUtil.OnLoggedOutListener() {
            @Override
            public void onLoggedOut() {
                // By now the reset has set LOGGED_OUT, because resetToLoggedOut changes the state
                // before calling this listener.
                callback.onFinish(null);
            }
        });
    }

    @Override
    public void onFacebookStateChanged() {
        // Both a missing token and an expired one count as the Facebook session having ended.
        if(AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            AuthenticationUtil.resetToLoggedOut();
        }
    }
}
