/*
 * Entry point for notification taps. It reads the destination from the intent extras, starts a
 * login, and once onLoginFinished is called it starts either the player or the broadcaster with
 * the same extras. Missing extras, a missing destination or an unknown destination finish the
 * activity without navigating anywhere.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil;
import hu.dalvotra.android.lire.ui.core.LireActivity;

public class NotificationEntryActivity extends LireActivity
{
    /**
     * Extra key whose value picks the target, and the two constants below are its accepted values.
     */
    public static final String EXTRA_KEY_DESTINATION_ACTIVITY = "DESTINATION_ACTIVITY";

    public static final String EXTRA_DESTINATION_PLAYER = "DEST_PLAYER";

    public static final String EXTRA_DESTINATION_BROADCASTER = "DEST_BC";

    private String dest;

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Intent inputIntent = getIntent();

        Bundle inputBundle = inputIntent.getExtras();

        if ( inputBundle == null )
        {
            this.finish();
        }
        else
        {
            String destination = inputBundle.getString( EXTRA_KEY_DESTINATION_ACTIVITY );
            if ( destination == null )
            {
                this.finish();
            }
            else
            {
                // Kept in a field because routing happens later, in the login callback.
                dest = destination;
                AuthenticationUtil.login( this );
            }
        }
    }

    @Override
    public void onLoginFinished()
    {
        super.onLoginFinished();

        routing( dest );
    }

    private void routing( String dest )
    {
        if ( dest == null )
        {
            this.finish();
        }
        else
        {
            Intent resultIntent = null;

            // Any other value leaves resultIntent null, which leads to finish below.
            if ( EXTRA_DESTINATION_PLAYER.equals( dest ) )
            {
                resultIntent = new Intent( this, PlayerActivity.class );
            }
            else if ( EXTRA_DESTINATION_BROADCASTER.equals( dest ) )
            {
                resultIntent = new Intent( this, BroadcasterActivity.class );
            }

            if ( resultIntent == null )
            {
                this.finish();
            }
            else
            {
                // All incoming extras, including the destination key, are passed on to the target.
                resultIntent.putExtras( getIntent().getExtras() );

                TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );
                // The parent stack of PlayerActivity is used for both targets, so back navigation
                // goes through the player's declared parents.
                stackBuilder.addParentStack( PlayerActivity.class );
                stackBuilder.addNextIntent( resultIntent );
                stackBuilder.startActivities();
            }
        }
    }
}
