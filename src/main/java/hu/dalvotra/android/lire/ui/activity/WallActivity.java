/*
 * Builds the wall screen from the activity_barcode layout and the barcode title string, then
 * disables the WALL item of the inherited drawer.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class WallActivity  extends LireActivityWithActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        setActionBarTitle(getResources().getString(R.string.actionbar_barcode_title));
        disableDrawerItem(Page.WALL);
    }
}
