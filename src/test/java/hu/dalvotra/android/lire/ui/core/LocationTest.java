package hu.dalvotra.android.lire.ui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import hu.dalvotra.android.lire.AppTest;
import hu.dalvotra.android.lire.backend.ToplistUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.ui.activity.LegalActivity;
import hu.dalvotra.android.lire.util.SettingsUtil;

/**
 * Sending my location from the background location service.
 */
@Config(shadows = LocationTest.HostGeocoder.class)
public class LocationTest extends AppTest {

	/** Job 26: a fix is sent to user/me/location with its country code; the server places the user there. */
	@Test
	public void fixIsSentWithCountryCode() throws Exception {
		login("300026");
		HostGeocoder.address = address("AT", "Wien", "Austria");
		giveLocation(48.2082, 16.3738);
		waitFor(() -> "Wien, Austria".equals(((UserResponse) call(callback -> UserUtil.getMyProfile(callback))).location));
		List<String> country = new ArrayList<String>();
		for (TopScoredUserDataResponse user : ((TopScoredUserDataListResponse) call(callback -> ToplistUtil.getRecentCountryToplist(callback))).elements) {
			country.add(user.name);
		}
		assertTrue(country.toString(), country.contains("Clara Huber"));
	}

	/**
	 * Issue 9 item 4: the app going to the background (the last activity stops) with the reporter
	 * setting off, before the location service has bound, has nothing to stop; once bound it stops
	 * the updates, so a later fix no longer reaches the app. With the reporter on they go on.
	 */
	@Test
	public void backgroundWithReporterOffStopsUpdatesOnceBound() throws Exception {
		login("300027");
		SettingsUtil.setReporterEnabled(false);
		// Android drops the bound service, so the next screen binds it again.
		start(LegalActivity.class, new Intent()).bgLocationConnection.onServiceDisconnected(null);
		ActivityController<LegalActivity> controller = Robolectric.buildActivity(LegalActivity.class, new Intent()).create();
		LegalActivity activity = controller.get();
		assertNull(activity.getLocation());
		activity.appGoesBackground();

		controller.start().resume();
		giveLocation(47.51, 19.05);
		waitFor(() -> activity.getLocation() != null && activity.getLocation().getLatitude() == 47.51);
		activity.appGoesBackground();
		giveLocation(47.52, 19.05);
		settle();
		assertEquals(47.51, activity.getLocation().getLatitude(), 0);

		SettingsUtil.setReporterEnabled(true);
		activity.appGoesBackground();
		giveLocation(47.53, 19.05);
		waitFor(() -> activity.getLocation().getLatitude() == 47.53);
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
