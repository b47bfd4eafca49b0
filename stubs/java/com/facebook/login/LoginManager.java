// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. No dialog and no network: a login
// grants at once the user that the settings name (system properties facebook.user.id and
// facebook.user.name, defaults "100001" and "Test User"), with a token derived from the id that
// expires a day ahead, holding every permission asked for (plus those of the user's current token).
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        String userId = System.getProperty("facebook.user.id", "100001");
        String name = System.getProperty("facebook.user.name", "Test User");

        Set<String> granted = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && userId.equals(current.getUserId())) {
            granted.addAll(current.getPermissions());
        }

        Profile.setCurrentProfile(new Profile(userId, name));
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + userId, userId, granted, new Date(System.currentTimeMillis() + DAY_MILLIS)));
    }
}
