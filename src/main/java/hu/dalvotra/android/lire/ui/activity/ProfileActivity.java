/*
 * Shows a user profile and picks the own-profile or other-user title from the USER_ID extra. The
 * profile drawer entry is disabled only when the profile is the viewer's own.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;
import android.view.Menu;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class ProfileActivity extends LireActivityWithActionBar
{
    public static final String USER_ID = "USER_ID";

    /**
     * Extra key set by LinkEntryActivity, which this class itself does not read.
     */
    public static final String START_WITH_POPUP = "START_WITH_POPUP";

    public static final int USER_ID_DEFAULT = -1;

    private int userId;

    private int myId;

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // A missing extra falls back to USER_ID_DEFAULT, which counts as the viewer's own profile.
        userId = getIntent().getIntExtra( USER_ID, USER_ID_DEFAULT );

        myId = UserUtil.getMyUserID();

        if ( isMyProfile() )
        {
            setActionBarTitle( getResources().getString( R.string.profile_actionbar_title_my ) );
        }
        else
        {
            setActionBarTitle( getResources().getString( R.string.profile_actionbar_title_user ) );
        }

        setContentView( R.layout.activity_profile );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );
        if ( isMyProfile() )
        {
            // Runs each time the options menu is created, after the base class has built it.
            disableDrawerItem( Page.PROFILE );
        }
        return true;
    }

    private boolean isMyProfile()
    {
        // Example: with myId 5, the IDs -1 and 5 are the viewer's own, while 6 is another user's.
        return ( userId == USER_ID_DEFAULT || userId == myId );
    }
}
