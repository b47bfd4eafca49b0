package hu.dalvotra.android.lire.ui.activity;

import android.os.Bundle;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.ui.core.LireActivityWithActionBar;

/**
 * Screen for a single event's streams; EventFragment reads the event from the "EVENT_ID" extra. It
 * reuses the browse title and disables the BROWSE drawer entry, so it counts as part of Browse.
 */
public class EventActivity extends LireActivityWithActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        setActionBarTitle(getResources().getString(R.string.actionbar_browse_title));
        disableDrawerItem(Page.BROWSE);
    }

}
