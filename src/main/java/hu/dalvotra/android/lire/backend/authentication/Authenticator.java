/*
 * The contract for one login state's handler: how that state reacts to login, logout and a change
 * in the Facebook session, with AuthenticationUtil choosing which handler is current.
 */
package hu.dalvotra.android.lire.backend.authentication;

import android.app.Activity;

import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

public interface Authenticator {
    public void login(Activity activity, RestCallFinishListener callback);

    public void logout(RestCallFinishListener callback);

    public void onFacebookStateChanged();
}
