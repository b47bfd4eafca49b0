/*
 * Shows profile settings with one of two layouts. The own-profile layout and title are used when
 * the USER_ID extra is missing or equals the viewer's ID, and the other-user layout and title
 * otherwise.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class ProfileSettingsActivity extends LireActivityWithActionBar
{
    public static final String USER_ID = "USER_ID";

    public static final int USER_ID_DEFAULT = -1;

    private int userId;

    private int myId;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // -1 is the default for a missing extra and counts as the viewer's own profile in
        // isMyProfile.
        userId = getIntent().getIntExtra( USER_ID, USER_ID_DEFAULT );
        myId = UserUtil.getMyUserID();

        if ( isMyProfile() )
        {
            setActionBarTitle( getResources().getString( R.string.profile_actionbar_title_my ) );
            setContentView( R.layout.activity_profile_settings_mine );
        }
        else
        {
            setActionBarTitle( getResources().getString( R.string.profile_actionbar_title_user ) );
            setContentView( R.layout.activity_profile_settings_other );
        }

    }

    private boolean isMyProfile()
    {
        // Example: with myId 5, an extra of 5 or no extra gives the own layout, while 9 gives the
        // other-user layout.
        return ( userId == USER_ID_DEFAULT || userId == myId );
    }
}
