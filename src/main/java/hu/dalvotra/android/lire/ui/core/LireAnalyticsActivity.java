package hu.dalvotra.android.lire.ui.core;

/**
 * Tells when the app as a whole goes to the background or comes back. Analytics hits themselves
 * are sent through LireApplication.tracker by the screens and AnalyticsUtil.
 */
public class LireAnalyticsActivity extends LireLocationActivity {

	/**
	 * Static, so it counts the started activities of the whole app. When one activity starts
	 * another, the new one starts before the old one stops, so the count never drops to 0 between
	 * them.
	 */
	private static int startedActivities = 0;

	@Override
	protected void onStart() {
		super.onStart();
		if (startedActivities == 0) {
			appGoesForeground();
		}
		startedActivities++;
	}

	@Override
	protected void onStop() {
		super.onStop();
		startedActivities--;
		if (startedActivities == 0) {
			appGoesBackground();
		}
	}

}
