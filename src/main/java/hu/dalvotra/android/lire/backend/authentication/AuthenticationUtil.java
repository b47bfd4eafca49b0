/*
 * Tracks the login state through an Authenticator field that setState points at one of three
 * shared handlers (logged in, logged out, transient), and routes login, logout and Facebook
 * session changes to whichever is current. isLoggedInWithInit sets the transient state, checks the
 * Facebook session and then the backend's loggedin endpoint, and settles on logged in or logged
 * out. performLogout clears the Facebook login, the stored user id and the logged-in-once flag,
 * then posts to the logout endpoint and notifies the single registered listener whether or not
 * that post succeeds. A static block registers a listener with RestBase so a backend "login
 * required" signal resets a logged-in user to logged out.
 */
package hu.dalvotra.android.lire.backend.authentication;

import android.app.Activity;

import com.facebook.login.LoginManager;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.DeviceRequest;
import hu.dalvotra.android.lire.backend.dao.response.LoggedinResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestBase;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.social.facebook.FacebookUtil;

public class AuthenticationUtil {

    /**
     * Null until setState first runs; login and logout dereference it without a check, so
     * isLoggedInWithInit or hasLoggedInOnce must have run before them, while
     * onFacebookStateChanged tolerates null.
     */
    private static Authenticator state;
    /**
     * Read by hasLoggedInOnce and set to false by performLogout on every logout.
     */
    static final String PREF_KEY_LOGGEDIN_ONCE = "LOGGEDIN_ONCE";
    /**
     * Kept separate from the flag above: performLogout never touches it, so it survives logouts.
     */
    static final String PREF_KEY_HAS_EVER_LOGGED_IN = "LOGGEDIN_EVER";

    private static final String LOGIN_URL = "user";
    private static final String SUBURL_LOGGEDIN = "/me/loggedin";
    private static final String SUBURL_LOGOUT = "/logout";
    private static final String SUBURL_DEVICE = "/me/device";

    /**
     * Only one listener is held, and the notify methods call it without a null check, so it must
     * be set before any login or logout finishes.
     */
    private static OnLoginStateChangeListener loginStateChangeListener;

    public static void onFacebookStateChanged() {
        if (state != null) {
            state.onFacebookStateChanged();
        }
    }

    static void setState(AuthenticationState newState) {
        switch (newState) {
            case LOGGED_IN:
                state = AUTH_LOGGED_IN;
                break;
            case LOGGED_OUT:
                state = AUTH_LOGGED_OUT;
                break;
            case TRANSIENT:
                state = AUTH_TRANSIENT;
                break;
            default:
                throw new NullPointerException("Auth state can not be set to: " + newState);
        }
    }

    public static void login(Activity activity) {
        // The login result goes to the registered state listener, not back to the caller.
        RestCallFinishListener callback = new RestCallFinishListener() {
            @Override
            public void onFinish(Object response) {
                notifyListenersLoginSuccessful();
            }

            @Override
            public void onException(Exception ex) {
                notifyListenersLoginFailed();
            }
        };
        state.login(activity, callback);
    }

    public static void logout() {
        // Failure is reported the same way as success, so the listener always sees the explicit
        // logout as finished.
        RestCallFinishListener callback = new RestCallFinishListener() {
            @Override
            public void onFinish(Object response) {
                notifyListenersExplicitLogoutSuccessful();
            }

            @Override
            public void onException(Exception ex) {
                notifyListenersExplicitLogoutSuccessful();
            }
        };
        state.logout(callback);
    }

    public static void isLoggedInWithInit(final RestCallFinishListener callback) {
        // The transient state covers the check while it runs, so login or logout calls made in the
        // meantime go to the transient handler.
        setState(AuthenticationState.TRANSIENT);

        RestCallFinishListener innerCallback = new RestCallFinishListener() {

            @Override
            public void onFinish(Object response) {
                final LoggedinResponse loggedInResponse = (LoggedinResponse) response;
                // Both branches forward the same response; only the state they set differs.
                if (loggedInResponse.loggedIn) {
                    setState(AuthenticationState.LOGGED_IN);
                    callback.onFinish(response);
                } else {
                    setState(AuthenticationState.LOGGED_OUT);
                    callback.onFinish(response);
                }
            }

            @Override
            public void onException(Exception ex) {
                // A failed check counts as logged out before the error is passed on.
                setState(AuthenticationState.LOGGED_OUT);
                callback.onException(ex);
            }
        };

        isLoggedIn(innerCallback);
    }

    public static void isLoggedIn(RestCallFinishListener callback) {
        // With no Facebook session a loggedIn=false response is built locally and the callback
        // runs at once, with no network call.
        if (FacebookUtil.isFacebookLoggedIn()) {
            isMeLoggedInLIRE(callback);
        } else {
            LoggedinResponse response = new LoggedinResponse();
            response.loggedIn = false;
            callback.onFinish(response);
        }
    }

    private static void isMeLoggedInLIRE(RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doGet(LOGIN_URL + SUBURL_LOGGEDIN,
                LoggedinResponse.class, callback);
    }

    public static boolean hasLoggedInOnce() {
        // A false result also forces the logged-out state as a side effect.
        boolean toReturn = LireApplication.getPreferences(PREF_KEY_LOGGEDIN_ONCE, false);

        if (!toReturn) {
            setState(AuthenticationState.LOGGED_OUT);
        }

        return toReturn;
    }

    public static boolean hasLoggedInEver() {
        return LireApplication.getPreferences(PREF_KEY_HAS_EVER_LOGGED_IN, false);
    }

    public static void saveLoggedInEver() {
        LireApplication.savePreferences(PREF_KEY_HAS_EVER_LOGGED_IN, true);
    }

    public static void registerDevice(DeviceRequest request, RestCallFinishListener callback) {
        RestFactory.getStatefullRest().doPost(LOGIN_URL + SUBURL_DEVICE, request, null, callback);
    }

    public static void setLoginStateChangeListener(OnLoginStateChangeListener changeListener) {
        loginStateChangeListener = changeListener;
    }

    /**
     * Of the three reset variants, this one sets LOGGED_OUT and then tells the caller, the
     * no-argument one only sets LOGGED_OUT, and the transient one leaves the state TRANSIENT as
     * performLogout set it.
     */
    static void resetToLoggedOut(final OnLoggedOutListener callback) {
        OnLoggedOutListener innerCallback = new OnLoggedOutListener() {
            @Override
            public void onLoggedOut() {
                setState(AuthenticationState.LOGGED_OUT);
                callback.onLoggedOut();
            }
        };
        performLogout(innerCallback);
    }

    static void resetToLoggedOut() {
        OnLoggedOutListener callback = new OnLoggedOutListener() {
            @Override
            public void onLoggedOut() {
                setState(AuthenticationState.LOGGED_OUT);
            }
        };
        performLogout(callback);
    }

    static void resetToLoggedOutTransient(final OnLoggedOutListener callback) {
        performLogout(callback);
    }

    private static void performLogout(final OnLoggedOutListener callback) {
        // The state is transient from here until a reset variant's callback sets LOGGED_OUT.
        setState(AuthenticationState.TRANSIENT);

        RestCallFinishListener innerCallback = new RestCallFinishListener() {
            // Success and failure are handled alike: the caller's callback runs first, then the
            // listener hears the logout finished.
            @Override
            public void onFinish(Object response) {
                callback.onLoggedOut();
                notifyListenersLogoutSuccessful();
            }

            @Override
            public void onException(Exception ex) {
                callback.onLoggedOut();
                notifyListenersLogoutSuccessful();
            }
        };

        // Local clean-up happens before the server call, so the device is logged out locally even
        // if the logout post fails.
        LoginManager.getInstance().logOut();

        LireApplication.savePreferences(UserUtil.PREF_KEY_MY_ID, UserUtil.INVALID_USER_ID);
        LireApplication.savePreferences(PREF_KEY_LOGGEDIN_ONCE, false);

        // The logout post sends no body and requests no typed response.
        RestFactory.getStatefullRest().doPost(LOGIN_URL + SUBURL_LOGOUT, null, null, innerCallback);
    }

    private static void notifyListenersLoginSuccessful() {
        loginStateChangeListener.onLoginFinished();
    }

    private static void notifyListenersExplicitLogoutSuccessful() {
        loginStateChangeListener.onExplicitLogoutFinished();
    }

    private static void notifyListenersLogoutSuccessful() {
        loginStateChangeListener.onLogoutFinished();
    }

    private static void notifyListenersLoginRequired() {
        loginStateChangeListener.onLoginRequired();
    }

    private static void notifyListenersLoginFailed() {
        loginStateChangeListener.onLoginFailed();
    }

    enum AuthenticationState {
        LOGGED_IN,
        LOGGED_OUT,
        TRANSIENT
    }

    /**
     * One shared handler per state; setState only switches the state field between these
     * references.
     */
    private static final AuthenticatorLoggedIn AUTH_LOGGED_IN = new AuthenticatorLoggedIn();
    private static final AuthenticatorLoggedOut AUTH_LOGGED_OUT = new AuthenticatorLoggedOut();
    private static final AuthenticatorTransient AUTH_TRANSIENT = new AuthenticatorTransient();

    /**
     * Handed to RestBase in the static block; of its callbacks only onLoginRequired does anything.
     */
    private static OnLoginStateChangeListener fromRestBase = new OnLoginStateChangeListener() {

        @Override
        public void onLoginRequired() {
            notifyListenersLoginRequired();

            // The reset runs only from the logged-in state, so login-required signals while
            // transient or logged out leave the state as it is.
            if (state == AuthenticationUtil.AUTH_LOGGED_IN) {
                //this sets the correct state for the case, when the user has expired.
                resetToLoggedOut();
            }
        }

        @Override
        public void onLoginFinished() {
        }

        @Override
        public void onLogoutFinished() {
        }

        @Override
        public void onLoginFailed() {
        }

        @Override
        public void onExplicitLogoutFinished() {
        }
    };

    static {
        // Runs once when the class is initialised, so RestBase gets this listener as soon as
        // AuthenticationUtil is first used.
        RestBase.setOnLoginStateChangeListener(fromRestBase);
    }

    /**
     * Completion callback for the package-private reset helpers, fired after the logout post ends
     * either way.
     */
    interface OnLoggedOutListener {
        public void onLoggedOut();
    }

    public interface OnLoginStateChangeListener {
        public void onLoginFinished();

        public void onLoginFailed();

        public void onLogoutFinished();

        public void onLoginRequired();

        public void onExplicitLogoutFinished();
    }

}
