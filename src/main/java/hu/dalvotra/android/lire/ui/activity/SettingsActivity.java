/*
 * Hosts the settings screen. After the base setup it inflates the settings layout, sets the action
 * bar title and disables the settings entry of the drawer.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class SettingsActivity extends LireActivityWithActionBar
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_settings );

        setActionBarTitle( getResources().getString( R.string.actionbar_settings_title ) );
        disableDrawerItem( Page.SETTINGS );
    }
}
