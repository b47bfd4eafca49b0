/*
 * Builds the tag screen from the tag layout, titles its action bar with the browse string and
 * disables the BROWSE drawer item, so it shares the browse page's title and drawer entry.
 */
package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

public class TagActivity extends LireActivityWithActionBar {

    public static final String TAG_DATA = "TAG_DATA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        setActionBarTitle(getResources().getString(R.string.actionbar_browse_title));
        disableDrawerItem(Page.BROWSE);
    }

}
