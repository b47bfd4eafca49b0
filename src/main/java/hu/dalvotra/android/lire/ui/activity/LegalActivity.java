/*
 * Hosts the legal screen. It inflates the legal layout and sets the action bar title, and it
 * disables no drawer item.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class LegalActivity extends LireActivityWithActionBar
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_legal );

        setActionBarTitle( getResources().getString( R.string.actionbar_legal_title ) );
    }
}
