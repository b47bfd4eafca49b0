package hu.dalvotra.android.lire.ui.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import hu.dalvotra.android.lire.AppTest;
import hu.dalvotra.android.lire.backend.ToplistUtil;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.TopScoredUserDataResponse;
import hu.dalvotra.android.lire.ui.activity.HelpActivity;
import hu.dalvotra.android.lire.ui.dialog.WaitingLocationDialog;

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

	/**
	 * A screen paused without stopping (a window over it) still gets fixes once resumed, and a
	 * closed screen lets go of the location service.
	 */
	@Test
	public void resumedScreenGetsFixesAndClosedOneUnbinds() throws Exception {
		login("100001");
		giveLocation(47.4979, 19.0402);
		ActivityController<HelpActivity> controller = build(HelpActivity.class, new Intent()).setup();
		HelpActivity help = controller.get();
		waitFor(() -> help.getLocation() != null);
		controller.pause().resume();
		giveLocation(48.2082, 16.3738);
		waitFor(() -> help.getLocation().getLatitude() == 48.2082);

		ServiceConnection connection = help.bgLocationConnection;
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
	}

	/** With GPS off, a screen opened after another one closed shows its own wait dialog. */
	@Test
	public void eachScreenShowsItsOwnGpsWait() throws Exception {
		login("100001");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		build(HelpActivity.class, new Intent()).setup().pause().stop().destroy();
		HelpActivity second = start(HelpActivity.class, new Intent());
		boolean own = false;
		for (Dialog wait : ShadowDialog.getShownDialogs()) {
			own |= wait instanceof WaitingLocationDialog && ((ContextWrapper) wait.getContext()).getBaseContext() == second;
		}
		assertTrue(own);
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
		public static Address address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return address == null ? Collections.<Address> emptyList() : Collections.singletonList(address);
		}
	}
}
