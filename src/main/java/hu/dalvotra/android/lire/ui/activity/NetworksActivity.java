/*
 * Shows the networks page for a user and titles it as either the viewer's own networks or another
 * user's. The map menu item is hidden on this page.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;
import android.view.Menu;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class NetworksActivity extends LireActivityWithActionBar
{
    public static final String USER_ID = "USER_ID";

    private int userId;

    private int myId;

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // A missing extra yields -1, which isMyNetworks treats as the viewer's own networks.
        userId = getIntent().getIntExtra( USER_ID, -1 );
        myId = UserUtil.getMyUserID();

        setContentView( R.layout.activity_networks );

        if ( isMyNetworks() )
        {
            setActionBarTitle( getResources().getString( R.string.networks_actionbar_title_my ) );
        }
        else
        {
            setActionBarTitle( getResources().getString( R.string.networks_actionbar_title_user ) );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        // Hidden and disabled only after the base class has built the menu.
        map.setVisible( false ).setEnabled( false );

        return true;
    }

    private boolean isMyNetworks()
    {
        // Example: extra 7 with my ID 7 counts as mine, and so does no extra (-1), while extra 8
        // does not.
        return ( userId == -1 || userId == myId );
    }
}
