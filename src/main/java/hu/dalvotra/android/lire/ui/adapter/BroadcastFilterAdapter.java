/*
 * View click listener whose onClick does nothing with the view it receives.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.view.View;

public class BroadcastFilterAdapter implements View.OnClickListener{

    @Override
    public void onClick(View v) {

    }
}
