/*
 * A base activity that holds its screen behind two checks, a usable location and a working
 * internet connection, and relays login events to its fragments. On start it registers receivers
 * for location provider changes and for network, Wi-Fi and mobile data changes, and on stop it
 * unregisters them; while a check fails, a wait dialog or an internet-lost dialog stays up. It
 * sets itself as the AuthenticationUtil login-state listener in onCreate and in onResume. It
 * passes each login event to listeners added through addLoginStateChangeListener and to
 * INTENT_LOGIN broadcasts. checksAtAppStart starts a background login check through LongLoginTask.
 */
package hu.dalvotra.android.lire.ui.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil;
import hu.dalvotra.android.lire.backend.dao.response.LoggedinResponse;
import hu.dalvotra.android.lire.backend.notification.GCMHelper;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.LoginActivity;
import hu.dalvotra.android.lire.ui.dialog.InternetLostDialog;
import hu.dalvotra.android.lire.ui.dialog.LegalDialog;
import hu.dalvotra.android.lire.ui.dialog.WaitingLocationDialog;
import hu.dalvotra.android.lire.util.TypefaceUtil;

import java.util.HashSet;
import java.util.Set;

public class LireActivity extends LireAITIAActivity implements AuthenticationUtil.OnLoginStateChangeListener {

    /**
     * Broadcast action used by sendLoginStateBroadcast; DATA_LOGIN_STATE below is the key of its
     * LoginState extra.
     */
    public static String INTENT_LOGIN = "intentLogin";
    public static String DATA_LOGIN_STATE = "dataLoginState";
    /**
     * Subclasses set this to false before onStart to skip the GPS receiver and wait dialog;
     * onStart and onStop both read it, so it must not change between them or registration and
     * unregistration fall out of step.
     */
    protected boolean isCheckLocation = true;
    /**
     * Each LireActivity has its own wait dialog, bound to its own window. It is created when the
     * activity first needs it.
     */
    private WaitingLocationDialog gpsWaitDialog;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private TelephonyManager telephonyManager;
    /**
     * A HashSet, so a listener added twice is notified once, and notification order is
     * unspecified.
     */
    private Set<AuthenticationUtil.OnLoginStateChangeListener> fragmentListeners = new HashSet<AuthenticationUtil.OnLoginStateChangeListener>();
    private InternetLostDialog internetDialog;
    private ProgressDialog progressDialog;
    /**
     * Set in checksAtAppStart and cleared in onLoginFinished.
     */
    private boolean isAppStartInProgress = false;

    /**
     * Runs on every location provider change: it closes the wait dialog once GPS is on and a
     * location is known, otherwise it calls waitGPSEnable, which may show the dialog.
     */
    private BroadcastReceiver gpsEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGPSEnabled() && getLocation() != null) {
                if (gpsWaitDialog != null && gpsWaitDialog.isShowing()) {
                    gpsWaitDialog.cancel();
                }
            } else {
                waitGPSEnable();
            }
        }
    };

    private BroadcastReceiver connectivityStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setInternetDialogVisibility();
        }
    };

    /**
     * Mobile data state changes also reevaluate the internet dialog, alongside the connectivity
     * broadcasts.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state) {
            setInternetDialogVisibility();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same call is repeated in onResume so this activity is set again each time it returns
        // to the foreground.
        AuthenticationUtil.setLoginStateChangeListener(this);
        this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcasts only arrive on later changes, so waitGPSEnable is called right after
        // registering to judge the current state at once.
        registerNetworkchangeReceiver();
        if (isCheckLocation) {
            registerGPSEnabledReceiver();
            waitGPSEnable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AuthenticationUtil.setLoginStateChangeListener(this);
    }

    @Override
    public void onStop() {
        // Receivers are removed before super.onStop, mirroring their registration after
        // super.onStart.
        unregisterNetworkReceiver();
        if (isCheckLocation) {
            unregisterGPSEnabledReceiver();
        }
        super.onStop();
    }

    /**
     * If hasPlayService returns false, login is put off until onPlayServiceErrorFixed calls
     * doAppStart.
     */
    protected void checksAtAppStart() {
        if (isAppLaunching()) {
            isAppStartInProgress = true;
            if (hasPlayService()) {
                doAppStart();
            }
        }
    }

    private void doAppStart() {
        doLogin();
    }

    public void showLegalDialog() {
        LegalDialog legalDialog = new LegalDialog(LireActivity.this);
        legalDialog.show();
    }

    private WaitingLocationDialog createWaitDialog() {
        return new WaitingLocationDialog(this);
    }

    private void waitGPSEnable() {
        if (gpsWaitDialog == null) {
            gpsWaitDialog = createWaitDialog();
        }
        // The dialog is not shown when GPS is on with a location, when it is already showing, or
        // while the Play services dialog is visible. Example: dialog showing, GPS off, but a
        // location known, so the inner test closes it anyway.
        if ((isGPSEnabled() && getLocation() != null) || gpsWaitDialog.isShowing() || isPlayServicesDialogCurrentlyShow()) {
            if (getLocation() != null && gpsWaitDialog.isShowing()) {
                gpsWaitDialog.cancel();
            }
        } else {
            gpsWaitDialog.show();
        }
    }

    @Override
    public void onLocationConnected() {
        super.onLocationConnected();
        // Without a fix yet, a one-shot listener waits for the first non-null location, removes
        // itself by setting a null listener, and closes the wait dialog.
        if (getLocation() == null) {
            setLocationListener(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        setLocationListener(null);
                        if (gpsWaitDialog != null) {
                            gpsWaitDialog.cancel();
                        }
                    }
                }
            });
        } else {
            if (gpsWaitDialog != null) {
                gpsWaitDialog.cancel();
            }
        }
    }

    @Override
    protected void onPlayServiceErrorFixed() {
        super.onPlayServiceErrorFixed();
        doAppStart();
    }

    public Typeface getRegularTypeface() {
        return TypefaceUtil.getInstance(this).getRegularTypeface();
    }

    public Typeface getBoldTypeface() {
        return TypefaceUtil.getInstance(this).getBoldTypeface();
    }

    private void registerGPSEnabledReceiver() {
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsEnabledReceiver, filter);
    }

    private void unregisterGPSEnabledReceiver() {
        unregisterReceiver(gpsEnabledReceiver);
    }

    private void registerNetworkchangeReceiver() {
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(connectivityStateReceiver, connectivityFilter);
        // LISTEN_NONE in unregisterNetworkReceiver stops this same listener.
        this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(connectivityStateReceiver);
        this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void setInternetDialogVisibility() {
        if (hasConnection()) {
            cancelInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    private boolean hasConnection() {
        // True if any of three sources reports a connection: the active network, the Wi-Fi
        // supplicant state mapped to CONNECTED, or mobile data CONNECTED. Example: with no active
        // network info but Wi-Fi in the connected state, the second test still returns true.
        return (this.connectivityManager.getActiveNetworkInfo() != null && this.connectivityManager.getActiveNetworkInfo().isConnected()) ||
                (this.wifiManager.getConnectionInfo() != null &&
                        WifiInfo.getDetailedStateOf(this.wifiManager.getConnectionInfo().getSupplicantState()).equals(NetworkInfo.DetailedState.CONNECTED))
                || (this.telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED);
    }

    private void showInternetDialog() {
        if (internetDialog == null) {
            // Created once with the bold typeface and reused on every later loss of connection.
            internetDialog = new InternetLostDialog(this, getBoldTypeface());
        }
        internetDialog.show();
    }

    private void cancelInternetDialog() {
        // The dialog is only cancelled while it is showing and still has a window.
        if (internetDialog != null && internetDialog.isShowing() && internetDialog.getWindow() != null) {
            internetDialog.cancel();
        }
    }

    @Override
    public void onLoginFinished() {
        // Order: clear the start flag, broadcast SUCCESS_LOGIN, record the ever-logged-in mark,
        // then tell the fragment listeners.
        isAppStartInProgress = false;
        sendLoginStateBroadcast(LoginState.SUCCESS_LOGIN);
        AuthenticationUtil.saveLoggedInEver();
        notifyListenersLoginSuccessful();
    }

    @Override
    public void onLoginFailed() {
        notifyListenersLoginFailed();
    }

    @Override
    public void onExplicitLogoutFinished() {
        // GCM is deactivated before the listeners run; notifyListenersExplicitLogoutSuccessful
        // then clears the token and restarts at the login screen.
        unregisterGCM();
        notifyListenersExplicitLogoutSuccessful();
    }

    @Override
    public void onLogoutFinished() {
        notifyListenersLogoutSuccessful();
    }

    @Override
    public void onLoginRequired() {

        notifyListenersLoginRequired();

    }

    private void doLogin() {
        // The activity is passed as the task parameter because doInBackground reads it from
        // params[0] and needs it to start a login.
        new LongLoginTask().execute(this);
    }

    /**
     * For every state, this broadcasts INTENT_LOGIN with the state as a Serializable extra.
     * Receivers read the state with getSerializableExtra.
     */
    private void sendLoginStateBroadcast(LoginState loginState) {

        Intent intent = new Intent(INTENT_LOGIN);
        intent.putExtra(DATA_LOGIN_STATE, loginState);
        sendBroadcast(intent);
    }

    /**
     * NEW_LOGIN when no login ever happened, EXISTING_LOGIN when an earlier login is no longer
     * valid and a new one was started, FAILED_LOGIN on an error or failed login, SUCCESS_LOGIN
     * after onLoginFinished.
     */
    public enum LoginState {
        SUCCESS_LOGIN,
        NEW_LOGIN,
        EXISTING_LOGIN,
        FAILED_LOGIN
    }

    private void unregisterGCM() {
        GCMHelper.deactivateGCM(getApplicationContext());
    }

    private void notifyListenersLoginSuccessful() {
        for (AuthenticationUtil.OnLoginStateChangeListener listener : fragmentListeners) {
            listener.onLoginFinished();
        }
    }

    private void notifyListenersLoginFailed() {
        // Failure is broadcast before any fragment listener is called.
        sendLoginStateBroadcast(LoginState.FAILED_LOGIN);
        for (AuthenticationUtil.OnLoginStateChangeListener listener : fragmentListeners) {
            listener.onLoginFailed();
        }
    }

    private void notifyListenersExplicitLogoutSuccessful() {
        for (AuthenticationUtil.OnLoginStateChangeListener listener : fragmentListeners) {
            listener.onExplicitLogoutFinished();
        }
        // Listeners run first, then the stored token is cleared and its expiry set to 0.
        LireApplication.savePreferences("access_token", (String) null);
        LireApplication.savePreferences("access_expires", Long.valueOf(0L));
        // makeRestartActivityTask sets the new-task and clear-task flags, so LoginActivity becomes
        // the only activity in its task; the new-task flag also makes starting from the
        // application context allowed.
        getApplicationContext().startActivity(Intent.makeRestartActivityTask(new ComponentName(getApplicationContext(), LoginActivity.class)));
    }

    private void notifyListenersLogoutSuccessful() {
        for (AuthenticationUtil.OnLoginStateChangeListener listener : fragmentListeners) {
            listener.onLogoutFinished();
        }
    }

    private void notifyListenersLoginRequired() {
        for (AuthenticationUtil.OnLoginStateChangeListener listener : fragmentListeners) {
            listener.onLoginRequired();
        }
    }

    /**
     * The set keeps its listeners until removeLoginStateChangeListener is called, so each fragment
     * that adds itself should also remove itself.
     */
    public void addLoginStateChangeListener(final AuthenticationUtil.OnLoginStateChangeListener stateChangeListener) {
        fragmentListeners.add(stateChangeListener);
    }

    public void removeLoginStateChangeListener(final AuthenticationUtil.OnLoginStateChangeListener stateChangeListener) {
        fragmentListeners.remove(stateChangeListener);
    }

    /**
     * doInBackground only starts the checks; their results come through the RestCallFinishListener
     * callbacks, and onPostExecute only logs.
     */
    protected class LongLoginTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            if (params[0] instanceof Activity) {
                final Activity activity = (Activity) params[0];
                if (AuthenticationUtil.hasLoggedInOnce()) {
                    AuthenticationUtil.isLoggedInWithInit(new RestCallFinishListener() {
                        @Override
                        public void onFinish(final Object result) {
                            LoggedinResponse response = (LoggedinResponse) result;
                            // A still-valid login takes the same path as any finished login;
                            // otherwise a new login is started with the activity and
                            // EXISTING_LOGIN is broadcast.
                            if (response.loggedIn) {
                                onLoginFinished();
                            } else {
                                AuthenticationUtil.login(activity);
                                sendLoginStateBroadcast(LoginState.EXISTING_LOGIN);
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            // On an error only FAILED_LOGIN is broadcast; the fragment listeners
                            // are not called on this path.
                            sendLoginStateBroadcast(LoginState.FAILED_LOGIN);
                        }
                    });

                } else {
                    // With no earlier login, only NEW_LOGIN is broadcast and no login call is made
                    // here.
                    sendLoginStateBroadcast(LoginState.NEW_LOGIN);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(this.getClass().toString(), "Login finish");
        }
    }
}
