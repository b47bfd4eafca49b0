/*
 * Turns an incoming share link into navigation. The whole link is matched against two patterns
 * built from a configurable base URL. For a user-and-stream link, it asks the backend for the
 * stream: a live or recorded stream opens the player, and anything else opens the user's profile
 * with a popup. A user-only link opens the profile directly. A missing intent or data, or a link
 * that matches neither pattern, just finishes the activity.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.ConfigUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEntryActivity extends LireActivity
{
    /**
     * Capture group indexes into the patterns below, where USER_PATTERN has only group 1.
     */
    private static final int USER_ID_GROUP_INDEX = 1;

    private static final int STREAM_ID_GROUP_INDEX = 2;

    private static final String SHARE_URL_BASE_FALLBACK = "http://www.streamshare.example/user/";

    /**
     * Fixed when the class is loaded, so later preference changes do not reach it.
     */
    private static final String SHARE_URL_BASE;

    // The share URL base is taken from the preferences, falling back to the built-in one when unset
    static
    {
        String shareUrlBase = LireApplication.getPreferences( ConfigUtil.KEY_SHARE_URL_BASE, "" );
        if ( shareUrlBase.equals( "" ) )
        {
            shareUrlBase = SHARE_URL_BASE_FALLBACK;
        }
        SHARE_URL_BASE = shareUrlBase;
    }

    /**
     * These fields come after the static block in the source, so SHARE_URL_BASE is already
     * assigned when they are compiled.
     */
    private static final Pattern USER_AND_STREAM_PATTERN = Pattern.compile( SHARE_URL_BASE + "(\\d+)/(\\d+)" );

    private static final Pattern USER_PATTERN = Pattern.compile( SHARE_URL_BASE + "(\\d+)" );

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        if ( intent == null )
        {
            finish();
            return;
        }

        Uri data = intent.getData();
        if ( data == null )
        {
            finish();
            return;
        }

        String dataStr = data.toString();

        Matcher userStreamMatcher = USER_AND_STREAM_PATTERN.matcher( dataStr );
        Matcher userMatcher = USER_PATTERN.matcher( dataStr );

        // matches() needs the whole string. So base + "12/34" matches only this pattern (user 12,
        // stream 34), while base + "12" matches only USER_PATTERN.
        if ( userStreamMatcher.matches() )
        {
            // Integer.parseInt throws NumberFormatException for digit runs beyond the int range.
            final int userId = Integer.parseInt( userStreamMatcher.group( USER_ID_GROUP_INDEX ) );
            int streamId = Integer.parseInt( userStreamMatcher.group( STREAM_ID_GROUP_INDEX ) );
            BroadcastUtil.getStreamData( streamId, new RestCallFinishListener()
            {
                @Override
                public void onFinish( Object response )
                {
                    StreamDataResponse streamDataResponse = ( StreamDataResponse ) response;

                    // Only live or recorded streams go to the player, and any other state falls
                    // through to the profile.
                    if ( streamDataResponse.isStateLive() || streamDataResponse.isStateRecorded() )
                    {
                        // CLEAR_TOP with SINGLE_TOP reuses a PlayerActivity already in the task,
                        // which then receives this intent through onNewIntent.
                        startActivity( new Intent( LinkEntryActivity.this, PlayerActivity.class )
                                .putExtra( PlayerActivity.STREAM_DATA, streamDataResponse )
                                .setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
                        return;
                    }

                    startActivity( new Intent( LinkEntryActivity.this, ProfileActivity.class )
                            .putExtra( ProfileActivity.USER_ID, userId ).putExtra( ProfileActivity.START_WITH_POPUP, true ) );
                }

                // A failed lookup still opens the profile with the popup, the same as a stream
                // that is neither live nor recorded.
                @Override
                public void onException( Exception e )
                {
                    startActivity( new Intent( LinkEntryActivity.this, ProfileActivity.class )
                            .putExtra( ProfileActivity.USER_ID, userId ).putExtra( ProfileActivity.START_WITH_POPUP, true ) );
                }
            } );
            // Returns before the user-only check, and the activity is not finished while the
            // request runs.
            return;
        }

        // Reached only when the link is not a user-and-stream link, and this path opens the
        // profile without the popup.
        if ( userMatcher.matches() )
        {
            final int userId = Integer.parseInt( userMatcher.group( USER_ID_GROUP_INDEX ) );
            startActivity( new Intent( LinkEntryActivity.this, ProfileActivity.class )
                    .putExtra( ProfileActivity.USER_ID, userId ) );
        }
        else
        {
            finish();
        }
    }
}
