/*
 * Hosts the map page. It sets the title, disables the map drawer entry and the map menu item, and
 * lets the map fragment handle back presses before the activity does.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;
import android.view.Menu;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;
import hu.dalvotra.android.lire.ui.fragment.MapFragmentWrapper;

public class MapActivity extends LireActivityWithActionBar
{
    public static final String INITIAL_LOCATION = "INITIAL_LOCATION";

    private MapFragmentWrapper mapFragment;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_map );

        // The layout must contain a MapFragmentWrapper under this id, and back presses depend on
        // it.
        mapFragment = ( MapFragmentWrapper ) getSupportFragmentManager().findFragmentById( R.id.map_fragment );

        setActionBarTitle( getResources().getString( R.string.actionbar_map_title ) );
        disableDrawerItem( Page.MAP );
    }

    @Override
    public void onBackPressed()
    {
        // back() returns true when the fragment handled the press, and only false closes the
        // activity.
        if ( !mapFragment.back() )
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        // After the base class builds the menu, the inherited map item is disabled and given its
        // active icon.
        map.setEnabled( false ).setIcon( R.drawable.general_navigation_map_on );

        return true;
    }
}
