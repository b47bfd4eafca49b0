package hu.dalvotra.android.lire.backend.rest;

import java.net.HttpURLConnection;

/**
 * StatefulRest sharing its session, which also sends the last set country code in the
 * X-Country-Code header.
 */
public class StatefulRestWithHeader extends StatefulRest {

	private static final String HEADER_COUNTRY_CODE = "X-Country-Code";

	private volatile String countryCode;

	/**
	 * Used by every later call of this object. A null code sends no header.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	@Override
	protected void beforeRequest(HttpURLConnection connection) {
		super.beforeRequest(connection);
		if (countryCode != null) {
			connection.setRequestProperty(HEADER_COUNTRY_CODE, countryCode);
		}
	}
}
