/*
 * Fetches the app configuration with a GET to "config" through the stateful REST instance and
 * delivers the parsed ConfigResponse to the caller's listener. It also defines a key constant for
 * its consumers.
 */
package hu.dalvotra.android.lire.backend;

import hu.dalvotra.android.lire.backend.dao.response.ConfigResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

public class ConfigUtil {

	private static final String URL_CONFIG = "config";
	
	public static final String KEY_SHARE_URL_BASE = "KEY_SHARE_URL_BASE";
	
	public static void getConfig(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_CONFIG,
				ConfigResponse.class,
				callback);
	}

}
