package hu.dalvotra.android.lire.ui.core;

import android.location.Address;
import android.location.Geocoder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import hu.dalvotra.android.lire.AppTest;
import hu.dalvotra.android.lire.backend.ToplistUtil;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataResponse;

/**
 * Sending my location from the background location service.
 */
@Config(shadows = LocationTest.HostGeocoder.class)
public class LocationTest extends AppTest {

	/**
	 * Job 26: a fix is sent to user/me/location with its country code: the country board the app
	 * reads then is that country's.
	 */
	@Test
	public void fixIsSentWithCountryCode() throws Exception {
		login("300026");
		HostGeocoder.address = address("AT", "Wien", "Austria");
		giveLocation(48.2082, 16.3738);
		waitFor(() -> {
			List<String> country = new ArrayList<String>();
			for (TopScoredUserDataResponse user : ((TopScoredUserDataListResponse) call(callback -> ToplistUtil.getRecentCountryToplist(callback))).elements) {
				country.add(user.name);
			}
			return country.contains("Clara Huber");
		});
	}

	private static Address address(String countryCode, String city, String country) {
		Address address = new Address(Locale.ENGLISH);
		address.setCountryCode(countryCode);
		address.setLocality(city);
		address.setCountryName(country);
		return address;
	}

	/** The host's geocoder: names the place of a fix with the address the test gives. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static Address address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return address == null ? Collections.<Address> emptyList() : Collections.singletonList(address);
		}
	}
}
