/*
 * Hosts the stream player. On creation and on each new intent, it copies the stream data, the
 * toplist flag and the from-notification flag from the intent into PlayerStreamDataUtil through
 * its setters. The drawer is enabled only when the intent's action is ACTION_MAIN.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;
import hu.dalvotra.android.lire.util.PlayerStreamDataUtil;

public class PlayerActivity extends LireActivityWithActionBar
{
    /**
     * Key of the StreamDataResponse extra, which LinkEntryActivity puts there.
     */
    public static final String STREAM_DATA = "stream_data";

    public static final String EXTRA_KEY_TOPUSER_STREAM = "topuser_stream";

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        final Intent intent = getIntent();
        // Runs before setContentView, so the values are set before the layout is inflated.
        setupPlayerUtil( intent );

        setContentView( R.layout.activity_player );
        setActionBarTitle( getResources().getString( R.string.actionbar_player_title ) );
        getSupportActionBar().setIcon( R.drawable.player_actionbar_angl_logo );
        getSupportActionBar().setDisplayShowTitleEnabled( false );

        setDrawerEnabled( isFromNotification( intent ) );
        // Opened from a notification (ACTION_MAIN), the player waits for a login: the app-start
        // checks run it.
        checksAtAppStart();
    }

    @Override
    protected void onNewIntent( final Intent intent )
    {
        super.onNewIntent( intent );
        // setIntent must come before setupPlayerUtil, because the toplist flag is read from
        // getIntent() rather than from the argument.
        setIntent( intent );
        setupPlayerUtil( intent );
        setDrawerEnabled( isFromNotification( getIntent() ) );
    }

    private void setupPlayerUtil( Intent intent )
    {
        PlayerStreamDataUtil.setCurrentStreamData( getCurrentStreamData( intent ) );
        PlayerStreamDataUtil.setFromToplistNotification( fromToplistNotification( getIntent() ) );
        PlayerStreamDataUtil.setFromNotification( isFromNotification( intent ) );
    }

    private StreamDataResponse getCurrentStreamData( Intent intent )
    {
        // Returns null when the intent has no such extra.
        return ( StreamDataResponse ) intent.getSerializableExtra( STREAM_DATA );
    }

    private boolean fromToplistNotification( Intent intent )
    {
        return intent.getBooleanExtra( EXTRA_KEY_TOPUSER_STREAM, false );
    }

    private boolean isFromNotification( Intent intent )
    {
        // Intents without an action, such as the explicit ones built by LinkEntryActivity, count
        // as not coming from a notification.
        if ( intent == null || intent.getAction() == null )
        {
            return false;
        }

        return intent.getAction().equals( Intent.ACTION_MAIN );
    }
}
