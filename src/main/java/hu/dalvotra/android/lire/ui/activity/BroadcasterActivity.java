/*
 * Shows the broadcasting screen in full screen, with the action bar hidden and the drawer turned
 * off, and lets the hosted fragment handle back presses first. The activity only wires up the
 * fragment, the title, the window flags and the menu state, while the broadcast screen itself
 * lives in the fragment.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.BackPressAware;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class BroadcasterActivity extends LireActivityWithActionBar
{
    private BackPressAware fragment;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_broadcaster );
        // The layout must contain a fragment with this id that implements BackPressAware, or this
        // cast fails.
        fragment = (BackPressAware) getSupportFragmentManager().findFragmentById( R.id.broadcaster_fragment );

        setActionBarTitle( getResources().getString( R.string.actionbar_broadcast_title ) );
        setDrawerEnabled( false );

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        getSupportActionBar().hide();
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        // After the base class builds the menu, the inherited broadcaster item is disabled and
        // given its active icon.
        broadcaster.setEnabled( false ).setIcon( R.drawable.general_navigation_broadcast_on );

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // The fragment returns true when it consumed the press, and only false lets the activity
        // handle it.
        if ( !fragment.onBackPressed() )
        {
            super.onBackPressed();
        }
    }
}
