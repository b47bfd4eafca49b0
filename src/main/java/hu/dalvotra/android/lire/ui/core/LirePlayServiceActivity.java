package hu.dalvotra.android.lire.ui.core;

/**
 * Google Play services are a stand-in in this build and always present, so hasPlayService is
 * always true, no error dialog is ever shown and onPlayServiceErrorFixed is not called from here.
 * The app-wide background and foreground hooks are declared here, so every level above can take
 * part in them; LireAnalyticsActivity calls them.
 */
public class LirePlayServiceActivity extends LireFragmentActivity {

	protected boolean hasPlayService() {
		return true;
	}

	protected boolean isPlayServicesDialogCurrentlyShow() {
		return false;
	}

	/**
	 * Called once Play services have become usable after an error.
	 */
	protected void onPlayServiceErrorFixed() {
	}

	/**
	 * Called when the last started activity of the app stops.
	 */
	protected void appGoesBackground() {
	}

	/**
	 * Called when the first activity of the app starts, also at launch.
	 */
	protected void appGoesForeground() {
	}

}
