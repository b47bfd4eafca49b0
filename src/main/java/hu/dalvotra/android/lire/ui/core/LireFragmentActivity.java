/*
 * Action bar activity base whose isAppLaunching is true only when the starting intent's action is
 * ACTION_MAIN.
 */
package hu.dalvotra.android.lire.ui.core;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

public class LireFragmentActivity extends ActionBarActivity {
	
	protected boolean isAppLaunching() {
		Intent mainIntent = getIntent();
		String action = (mainIntent != null) ? mainIntent.getAction() : null;
		return action != null && action.equals(Intent.ACTION_MAIN);
	}

}
