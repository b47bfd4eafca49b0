/*
 * Hosts the browse screen. After the base setup it inflates the browse layout, sets the action bar
 * title and disables the browse entry of the drawer.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class BrowseActivity extends LireActivityWithActionBar
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_browse );

        setActionBarTitle( getResources().getString( R.string.actionbar_browse_title ) );
        disableDrawerItem( Page.BROWSE );
    }
}
