/*
 * Builds the settings screen: it styles the labels, wires five toggle switches, several navigation
 * rows and a logout button, and keeps the switches in step with values held by SettingsUtil. Each
 * switch sends user changes to a handler that writes the new value to SettingsUtil, and
 * updateSwitches reads the stored values back into the switches. onStart shows the local values at
 * once, then loads settings from the server and refreshes the switches when they arrive; onPause
 * pushes settings back to the server. The Facebook and Google switches first get a publish
 * permission or a sign-in before a value is stored, and the getRemoteSettings flag skips the
 * server load in onStart while a Facebook permission request is pending.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.login.LoginManager;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.social.facebook.FacebookUtil;
import hu.dalvotra.android.lire.social.google.GoogleAuthenticator;
import hu.dalvotra.android.lire.ui.activity.LegalActivity;
import hu.dalvotra.android.lire.ui.activity.WallActivity;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.LireSwitch;
import hu.dalvotra.android.lire.util.SettingsUtil;

public class SettingsFragment extends LireFragment {

    /**
     * Switch views captured in onCreateView; the state helpers and callbacks below dereference
     * them, so they can only run after the view has been created, as onStart is.
     */
    private LireSwitch facebookSwitch;
    private LireSwitch googleSwitch;
    private LireSwitch notificationsSwitch;
    private LireSwitch obfuscateSwitch;
    private LireSwitch reporterSwitch;

    /**
     * Cleared while a Facebook publish permission request is pending, so an onStart that runs
     * during that request does not reload settings from the server; the token tracker in
     * setFacebookSwitch sets it back to true.
     */
    private boolean getRemoteSettings = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layer = inflater.inflate(R.layout.fragment_settings, container, false);

        // Headers and row labels get the bold typeface; hints, the status line and the version
        // text get the regular one.
        TextView socialHeader = (TextView) layer.findViewById(R.id.social_header);
        socialHeader.setTypeface(getBoldTypeface());
        TextView facebookPosting = (TextView) layer.findViewById(R.id.facebook_posting);
        facebookPosting.setTypeface(getBoldTypeface());
        TextView googleText = (TextView) layer.findViewById(R.id.google_account);
        googleText.setTypeface(getBoldTypeface());
        TextView preferenceHeader = (TextView) layer.findViewById(R.id.preferences_header);
        preferenceHeader.setTypeface(getBoldTypeface());
        TextView notifications = (TextView) layer.findViewById(R.id.notifications);
        notifications.setTypeface(getBoldTypeface());
        TextView obfuscate = (TextView) layer.findViewById(R.id.obfuscate);
        obfuscate.setTypeface(getBoldTypeface());
        TextView reporter = (TextView) layer.findViewById(R.id.reporter);
        reporter.setTypeface(getBoldTypeface());
        TextView eventActText = (TextView) layer.findViewById(R.id.event_activation_text);
        eventActText.setTypeface(getBoldTypeface());
        TextView legalText = (TextView) layer.findViewById(R.id.legal_text);
        legalText.setTypeface(getBoldTypeface());
        TextView workingOnIt = (TextView) layer.findViewById(R.id.workonit_text);
        workingOnIt.setTypeface(getRegularTypeface());
        TextView version = (TextView) layer.findViewById(R.id.version_text);
        version.setTypeface(getRegularTypeface());
        version.setText(getVersionText());

        ((TextView) layer.findViewById(R.id.facebook_posting_hint)).setTypeface(getRegularTypeface());
        ((TextView) layer.findViewById(R.id.google_account_hint)).setTypeface(getRegularTypeface());
        ((TextView) layer.findViewById(R.id.notifications_hint)).setTypeface(getRegularTypeface());
        ((TextView) layer.findViewById(R.id.reporter_hint)).setTypeface(getRegularTypeface());
        ((TextView) layer.findViewById(R.id.obfuscate_hint)).setTypeface(getRegularTypeface());

        facebookSwitch = (LireSwitch) layer.findViewById(R.id.facebook_switch);
        // User toggles go to setFacebookSwitch, which may ask for publish permission before
        // anything is stored.
        facebookSwitch.setOnUserChangedCheckedStateListener(new LireSwitch.OnUserChangedCheckedStateListener() {
            @Override
            public void onUserChangedCheckedState(boolean isChecked) {
                setFacebookSwitch(isChecked);
            }
        });

        View eventActivationBar = layer.findViewById(R.id.event_activation_bar);
        eventActivationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), WallActivity.class));
            }
        });

        // Without a camera, as reported by LireApplication.HAS_CAMERA, the row that opens
        // WallActivity is hidden, so it can't be reached from this screen.
        if (!LireApplication.HAS_CAMERA) {
            eventActivationBar.setVisibility(View.GONE);
        }

        View legalBar = layer.findViewById(R.id.legal_bar);
        legalBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LegalActivity.class));
            }
        });

        googleSwitch = (LireSwitch) layer.findViewById(R.id.google_switch);
        googleSwitch.setOnUserChangedCheckedStateListener(new LireSwitch.OnUserChangedCheckedStateListener() {
            @Override
            public void onUserChangedCheckedState(boolean isChecked) {
                changeGoogleSwitch(isChecked);
            }
        });

        notificationsSwitch = (LireSwitch) layer.findViewById(R.id.notification_switch);
        notificationsSwitch.setOnUserChangedCheckedStateListener(new LireSwitch.OnUserChangedCheckedStateListener() {
            @Override
            public void onUserChangedCheckedState(boolean isChecked) {
                setNotificationSwitch(isChecked);
            }
        });

        obfuscateSwitch = (LireSwitch) layer.findViewById(R.id.obfuscate_switch);
        obfuscateSwitch.setOnUserChangedCheckedStateListener(new LireSwitch.OnUserChangedCheckedStateListener() {
            @Override
            public void onUserChangedCheckedState(boolean isChecked) {
                setObfuscateSwitch(isChecked);
            }
        });

        reporterSwitch = (LireSwitch) layer.findViewById(R.id.reporter_switch);
        reporterSwitch.setOnUserChangedCheckedStateListener(new LireSwitch.OnUserChangedCheckedStateListener() {
            @Override
            public void onUserChangedCheckedState(boolean isChecked) {
                setReporterSwitch(isChecked);
            }
        });

        View googleAccountBar = layer.findViewById(R.id.google_layout);
        // Tapping the Google row starts authentication whatever the switch currently shows.
        googleAccountBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleAuthentication();
            }
        });

        // In viewer-only mode the reporter row and the Google account row are hidden together with
        // the separators sep6 and sep2 that go with them.
        if (LireApplication.VIEWER_ONLY) {
            layer.findViewById(R.id.reporter_layout).setVisibility(View.GONE);
            layer.findViewById(R.id.sep6).setVisibility(View.GONE);
            googleAccountBar.setVisibility(View.GONE);
            layer.findViewById(R.id.sep2).setVisibility(View.GONE);
        }

        Button logout = (Button) layer.findViewById(R.id.logout_button);
        logout.setTypeface(getBoldTypeface());
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        return layer;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Local values are shown at once. When the server answers, the same pass runs again to
        // show what loadSettingsFromServer stored.
        updateSwitches();

        if (getRemoteSettings) {

            SettingsUtil.loadSettingsFromServer(new RestCallFinishListener() {
                @Override
                public void onFinish(Object result) {
                    updateSwitches();
                }

                @Override
                public void onException(Exception e) {
                    // On a failed load the switches keep the local values and an error dialog is
                    // shown.
                    LireDialogFactory.showExceptionDialog(getActivity(), e, null);
                }
            });
        }
    }

    /**
     * Each helper only reads stored values into a switch; none of them writes to SettingsUtil.
     */
    private void updateSwitches() {
        setGoogleSwitchState();
        setFacebookSwitchState();
        setNotificationSwitchState();
        setObfuscateSwitchState();
        setReporterSwitchState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every pause pushes the current settings to the server, including changes made on this
        // screen.
        SettingsUtil.saveSettingToServer();
    }

    /**
     * Without a Google sign-in the toggle is undone and the switch disabled until one of the
     * authentication callbacks enables it again; in that case the stored YouTube upload value is
     * set by those callbacks. Only an already signed-in user changes the stored value directly.
     */
    private void changeGoogleSwitch(boolean newState) {
        if (!GoogleAuthenticator.hasAuthenticated()) {
            googleSwitch.setSelected(false);
            googleSwitch.setEnabled(false);
            startGoogleAuthentication();
        } else {
            SettingsUtil.setYoutubeUpload(newState);
        }
    }

    private void setNotificationSwitch(boolean enabled) {
        SettingsUtil.setNotificationEnabled(enabled);
    }

    private void setNotificationSwitchState() {
        notificationsSwitch.setSelected(SettingsUtil.isNotificationEnabled());
    }

    private void setObfuscateSwitch(boolean enabled) {
        SettingsUtil.setObfuscateEnabled(enabled);
    }

    private void setObfuscateSwitchState() {
        obfuscateSwitch.setSelected(SettingsUtil.isObfuscateEnabled());
    }

    private void setReporterSwitch(boolean enabled) {
        SettingsUtil.setReporterEnabled(enabled);
    }

    private void setReporterSwitchState() {
        reporterSwitch.setSelected(SettingsUtil.isReporterEnabled());
    }

    /**
     * The switch shows on only when the stored preference and the Facebook post permission both
     * hold; a stored true without the permission shows off, and the stored value is left as it is.
     */
    private void setFacebookSwitchState() {
        if (FacebookUtil.hasPostPermission() && SettingsUtil.isFacebookPostEnabled()) {
            facebookSwitch.setSelected(true);
        } else {
            facebookSwitch.setSelected(false);
        }
    }

    /**
     * Turning on without publish permission stores nothing yet: the switch goes back to off, a
     * token tracker is armed and a Facebook login asks for publish permissions. Turning off, or
     * turning on while the permission is held, just stores the value.
     */
    private void setFacebookSwitch(boolean enabled) {

        if (!FacebookUtil.hasPostPermission() && enabled) {

            facebookSwitch.setSelected(false);

            getRemoteSettings = false;

            // waits for the token change caused by the publish permission request below
            new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    // Tracking stops at the first token change, so later changes do nothing here.
                    // When the permission is granted, the value is stored, the switch is shown on
                    // and the settings are saved to the server at once rather than waiting for
                    // onPause. When it is denied, the toast is shown only while the fragment still
                    // has a context.
                    stopTracking();
                    if (FacebookUtil.hasPostPermission()) {
                        SettingsUtil.setFacebookPostEnabled(true);
                        facebookSwitch.setSelected(true);

                        SettingsUtil.saveSettingToServer();
                    } else {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "Publishing permission denied.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    getRemoteSettings = true;
                }
            };

            // The AccessTokenTracker starts tracking as soon as it is constructed, so it is
            // already listening when this login changes the token.
            LoginManager.getInstance().logInWithPublishPermissions(getActivity(), FacebookUtil.publish_permissions);
        } else {
            SettingsUtil.setFacebookPostEnabled(enabled);
        }
    }

    /**
     * Every outcome enables the switch again, since changeGoogleSwitch may have disabled it.
     * Success turns the switch and the stored value on. Failure or an exception turns both off and
     * drops any Google authentication that is still recorded.
     */
    private void startGoogleAuthentication() {
        GoogleAuthenticator.authenticate(getActivity(), new GoogleAuthenticator.OnGoogleAuthListener() {
            @Override
            public void authenticated(String authToken) {
                googleSwitch.setEnabled(true);
                setGoogleSwitch(true);
            }

            @Override
            public void failed() {
                if (GoogleAuthenticator.hasAuthenticated()) {
                    GoogleAuthenticator.invalidateAuthentication();
                }
                setGoogleSwitch(false);
                googleSwitch.setEnabled(true);
            }

            @Override
            public void onException(Exception e) {
                LireDialogFactory.showExceptionDialog(getActivity(), e, null);
                setGoogleSwitch(false);
                googleSwitch.setEnabled(true);
                if (GoogleAuthenticator.hasAuthenticated()) {
                    GoogleAuthenticator.invalidateAuthentication();
                }
            }
        });
    }

    /**
     * Reads only; setGoogleSwitch is the variant that also writes the stored value.
     */
    private void setGoogleSwitchState() {
        googleSwitch.setSelected(SettingsUtil.isYoutubeUploadEnabled());
    }

    /**
     * Updates the display and the stored YouTube upload value together.
     */
    private void setGoogleSwitch(boolean newState) {
        googleSwitch.setSelected(newState);
        SettingsUtil.setYoutubeUpload(newState);
    }

    private void logout() {
        AuthenticationUtil.logout();
    }


    /**
     * The settings_version string is used as a format with two arguments, the version name and
     * then the version code; for example, name 1.2 and code 12 are passed in that order. If the
     * package can't be looked up, "Unknown" and 0 take their place.
     */
    private String getVersionText() {
        String versionText = getActivity().getResources().getString(R.string.settings_version);
        PackageInfo pInfo;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return String.format(versionText, "Unknown", 0);
        }
        return String.format(versionText, pInfo.versionName, pInfo.versionCode);
    }

}
