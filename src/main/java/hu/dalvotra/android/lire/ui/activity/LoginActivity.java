/*
 * Runs the full-screen login page. A button click hides the button, shows progress and calls
 * AuthenticationUtil.login. The outcome arrives as a broadcast carrying a LoginState extra, and
 * the receiver, registered between onResume and onPause, turns it into UI changes. Failure
 * restores the controls with an error, an existing login keeps the progress showing, the first
 * new-login state brings the button back, and success opens BrowseActivity and finishes this page.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class LoginActivity extends LireActivityWithActionBar implements View.OnClickListener
{
    private boolean hasNewLogin = false;

    private Button fbLoginButton;

    private ProgressBar loginProgress;

    private TextView errorText;
    private TextView fyiText;
    private TextView addFbText;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Clears the inherited isCheckLocation flag before the app-start checks run at the end of
        // onCreate.
        isCheckLocation = false;

        setContentView( R.layout.dialog_login_fullscreen );

        setActionBarTitle( getResources().getString( R.string.actionbar_browse_title ) );

        // The title set above stays out of view because the bar is hidden.
        getSupportActionBar().hide();

        disableDrawerItem( Page.LOGIN );

        fbLoginButton = ( Button ) findViewById( R.id.fb_button );
        fbLoginButton.setOnClickListener( fbLoginButtonClickListener );

        addFbText = ( TextView ) findViewById( R.id.add_fb_text );
        addFbText.setTypeface( TypefaceUtil.getInstance( this ).getRegularTypeface() );

        errorText = ( TextView ) findViewById( R.id.error_text );
        errorText.setTypeface( TypefaceUtil.getInstance( this ).getRegularTypeface() );
        // The error text is preset here and stays invisible until showLoginError makes it visible.
        errorText.setText( R.string.login_error_unknown_fb );

        loginProgress = ( ProgressBar ) findViewById( R.id.login_progress );

        fyiText = ( TextView ) findViewById( R.id.fyi_text );
        fyiText.setTypeface( TypefaceUtil.getInstance( this ).getRegularTypeface() );
        fyiText.setOnClickListener( this );

        checksAtAppStart();
    }

    @Override
    protected void onResume()
    {
        // Registered before super.onResume and removed in onPause, so login states broadcast while
        // the page is paused are not received.
        registerReceiver( loginStateReceiver, new IntentFilter( INTENT_LOGIN ) );

        super.onResume();
    }

    @Override
    public void onPause()
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that case is logged as a warning instead of ending the pause.
        try
        {
            unregisterReceiver( loginStateReceiver );
        }
        catch ( IllegalArgumentException e )
        {
            Log.w( getClass().toString(), e.toString() );
        }

        super.onPause();
    }

    /**
     * Puts the controls back into their idle state, undoing what the button click did, with the
     * error text now visible.
     */
    public void showLoginError()
    {
        errorText.setVisibility( View.VISIBLE );
        loginProgress.setVisibility( View.INVISIBLE );
        fbLoginButton.setEnabled( true );
        fbLoginButton.setVisibility( View.VISIBLE );
        fyiText.setClickable( true );
        fyiText.setEnabled( true );
    }

    /**
     * Only fyiText is registered with this listener, so any click here opens the legal dialog, and
     * fyiText is disabled while a login runs.
     */
    @Override
    public void onClick( View v )
    {
        showLegalDialog();
    }

    private View.OnClickListener fbLoginButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // The controls stay locked until a broadcast unlocks them, either FAILED_LOGIN or the
            // first NEW_LOGIN.
            errorText.setVisibility( View.GONE );
            loginProgress.setVisibility( View.VISIBLE );
            fbLoginButton.setEnabled( false );
            fbLoginButton.setVisibility( View.INVISIBLE );
            fyiText.setClickable( false );
            fyiText.setEnabled( false );

            AuthenticationUtil.login( LoginActivity.this );
        }
    };

    BroadcastReceiver loginStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Expects a Serializable LoginState under DATA_LOGIN_STATE in the broadcast extras.
            LoginState state = ( LoginState ) intent.getExtras().getSerializable( DATA_LOGIN_STATE );

            switch ( state )
            {
                case FAILED_LOGIN:
                    showLoginError();
                    break;
                case EXISTING_LOGIN:
                    fbLoginButton.setVisibility( View.INVISIBLE );
                    loginProgress.setVisibility( View.VISIBLE );
                    break;
                case NEW_LOGIN:
                    // hasNewLogin lets only the first NEW_LOGIN for this activity instance reset
                    // the controls, and later ones change nothing.
                    if ( !hasNewLogin )
                    {
                        Log.d( getClass().toString(), "new login" );
                        fbLoginButton.setEnabled( true );
                        fbLoginButton.setVisibility( View.VISIBLE );
                        loginProgress.setVisibility( View.INVISIBLE );
                        fyiText.setClickable( true );
                        fyiText.setEnabled( true );
                        hasNewLogin = true;
                    }
                    break;
                case SUCCESS_LOGIN:
                    fbLoginButton.setVisibility( View.INVISIBLE );
                    loginProgress.setVisibility( View.VISIBLE );

                    // The login page finishes after BrowseActivity starts, so it is removed from
                    // the back stack.
                    startActivity( new Intent( LoginActivity.this, BrowseActivity.class ) );
                    Log.d( getClass().toString(), "login success" );
                    finish();
                    break;
            }
        }
    };
}
