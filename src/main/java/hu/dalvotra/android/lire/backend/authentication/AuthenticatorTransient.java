/*
 * Authenticator whose login, logout and Facebook state methods all do nothing, so listeners passed
 * to it are never called back.
 */
package hu.dalvotra.android.lire.backend.authentication;

import android.app.Activity;

import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

public class AuthenticatorTransient implements Authenticator {

	@Override
	public void onFacebookStateChanged() {
	}

	@Override
	public void login(Activity activity, RestCallFinishListener callback) {
	}

	@Override
	public void logout(RestCallFinishListener callback) {
	}

}
