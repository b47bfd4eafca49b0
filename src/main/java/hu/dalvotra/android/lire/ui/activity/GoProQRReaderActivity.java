/*
 * Hosts the go-pro barcode screen. It inflates the barcode layout and sets its title, and unlike
 * most pages here it disables no drawer item.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class GoProQRReaderActivity extends LireActivityWithActionBar
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_barcode );

        setActionBarTitle( getResources().getString( R.string.actionbar_gopro_barcode_title ) );
    }
}
