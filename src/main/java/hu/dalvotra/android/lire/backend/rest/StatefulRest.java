package hu.dalvotra.android.lire.backend.rest;

import hu.dalvotra.android.lire.backend.rest.core.RestBase;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rest object keeping the session: cookies set by the server are sent back on later calls. The
 * cookies live in one static store, so every StatefulRest, StatefulRestWithHeader included, shares
 * the same session.
 */
public class StatefulRest extends RestBase {

	private static final CookieManager COOKIES = new CookieManager();

	@Override
	protected void beforeRequest(HttpURLConnection connection) {
		try {
			Map<String, List<String>> headers = COOKIES.get(connection.getURL().toURI(),
					Collections.<String, List<String>> emptyMap());
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				for (String value : header.getValue()) {
					connection.addRequestProperty(header.getKey(), value);
				}
			}
		} catch (IOException | URISyntaxException e) {
			// The request goes out without cookies.
		}
	}

	@Override
	protected void afterResponse(HttpURLConnection connection) {
		try {
			COOKIES.put(connection.getURL().toURI(), connection.getHeaderFields());
		} catch (IOException | URISyntaxException e) {
			// Cookies of this answer are not kept.
		}
	}
}
