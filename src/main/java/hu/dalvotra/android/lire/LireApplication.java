package hu.dalvotra.android.lire;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app-wide settings and the shared preferences. Everything static here is set up in
 * onCreate, which runs before any activity, so the preference helpers work from then on, also in
 * static initialisers.
 */
public class LireApplication extends Application {

	/**
	 * True for debuggable builds: exceptions are shown in dialogs instead of going to analytics.
	 */
	public static boolean DEBUG_MODE;

	/**
	 * Whether the device has a camera. Without one, broadcasting and the QR reader are hidden.
	 */
	public static boolean HAS_CAMERA;

	/**
	 * A viewer-only build hides broadcasting and the reporter settings.
	 */
	public static final boolean VIEWER_ONLY = false;

	/**
	 * The versionCode of the app, sent with the client data of every new stream.
	 */
	public static int BUILD_NUMBER;

	public static Tracker tracker;

	private static final String PREFERENCES_NAME = "lire_preferences";

	private static final String ANALYTICS_TRACKING_ID = "UA-00000000-0";

	private static SharedPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		DEBUG_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		HAS_CAMERA = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		BUILD_NUMBER = getCurrentVersion(this);
		tracker = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_TRACKING_ID);
	}

	public static String getPreferences(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public static boolean getPreferences(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public static int getPreferences(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	/**
	 * A null value removes the key, so the next read gives the default.
	 */
	public static void savePreferences(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public static void savePreferences(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public static void savePreferences(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}

	public static void savePreferences(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}

	/**
	 * Manufacturer and model, for example "Samsung GT-I9300".
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * The versionCode from the manifest.
	 */
	public static int getCurrentVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * "WIFI", or the mobile subtype such as "LTE"; null without an active network.
	 */
	public String getCurrentNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : info.getTypeName();
	}
}
