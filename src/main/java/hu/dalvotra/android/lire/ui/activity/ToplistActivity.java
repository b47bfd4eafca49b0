/*
 * Builds the toplist screen from the toplist layout, puts the toplists title on the inherited
 * action bar and disables the TOPLIST drawer item.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class ToplistActivity extends LireActivityWithActionBar {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toplist);
        setActionBarTitle(getResources().getString(R.string.actionbar_toplists_title));
        disableDrawerItem(Page.TOPLIST);
    }
}
