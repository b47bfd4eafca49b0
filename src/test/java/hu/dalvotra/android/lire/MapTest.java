package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import hu.dalvotra.android.lire.backend.RequestUtil;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.EventActivity;
import hu.dalvotra.android.lire.ui.activity.MapActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;

/**
 * The map: markers for streams and events with their info bars, and the request areas a long
 * press makes.
 */
public class MapTest extends AppTest {

	private static final LatLng BUDAPEST = new LatLng(47.4979, 19.0402);

	@Test
	public void mapAndRequestAreas() throws Exception {
		MapActivity activity = openMap();
		GoogleMap map = map(activity);
		View broadcastBar = activity.findViewById(R.id.info_bar_broadcast);
		View requestBar = activity.findViewById(R.id.info_bar_request);

		// The event and the streams outside it have markers; an event's bar counts its streams
		// and leads to the event's screen.
		waitFor(() -> marker(map, "Street Music Day") != null && marker(map, "Sunset over the Danube") != null);
		map.performMarkerClick(marker(map, "Street Music Day"));
		assertEquals(View.VISIBLE, broadcastBar.getVisibility());
		assertEquals("Event", text(broadcastBar, R.id.type));
		assertEquals("Street Music Day", text(broadcastBar, R.id.venue));
		assertEquals("Hungary, Budapest, Vaci utca, 10", text(broadcastBar, R.id.address));
		assertEquals("2 streams", text(broadcastBar, R.id.streams_count));
		shadowOf(activity).clearNextStartedActivities();
		broadcastBar.performClick();
		Intent event = shadowOf(activity).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(1, event.getIntExtra("EVENT_ID", -1));

		// A stream's bar leads to the player.
		map.performMarkerClick(marker(map, "Sunset over the Danube"));
		assertEquals("Stream", text(broadcastBar, R.id.type));
		assertEquals(View.GONE, broadcastBar.findViewById(R.id.streams_count).getVisibility());
		broadcastBar.performClick();
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1, (int) ((StreamDataResponse) player.getSerializableExtra("stream_data")).id);

		// A long press makes a 100 m request area, shown selected for saving.
		LatLng spot = new LatLng(47.5600, 19.1000);
		map.performMapLongClick(spot);
		waitFor(() -> requestBar.getVisibility() == View.VISIBLE && circle(map, spot) != null);
		assertEquals(View.GONE, broadcastBar.getVisibility());
		assertEquals("Request streams here", text(requestBar, R.id.add_remove_button_text));
		assertTrue(((ToggleButton) requestBar.findViewById(R.id.radius_button_100)).isChecked());
		assertEquals(100, circle(map, spot).getRadius(), 0);
		requestBar.findViewById(R.id.add_remove_button).performClick();
		assertEquals("Remove request", text(requestBar, R.id.add_remove_button_text));

		// Resize to 500 m: the circle and the server's area follow.
		requestBar.findViewById(R.id.radius_button_500).performClick();
		waitFor(() -> myAreas().size() == 1 && myAreas().get(0).radius == 500);
		assertEquals(500, circle(map, spot).getRadius(), 0);

		// A second area overlapping the first is refused.
		map.performMapLongClick(new LatLng(47.5620, 19.1000));
		waitFor(() -> "ERROR: Intersecting areas!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, myAreas().size());

		// Delete from the area's bar: circle, marker and bar go, and so does the server's area.
		Marker areaMarker = marker(map, myAreas().get(0).name);
		map.performMarkerClick(areaMarker);
		assertEquals("Remove request", text(requestBar, R.id.add_remove_button_text));
		requestBar.findViewById(R.id.add_remove_button).performClick();
		assertEquals(View.GONE, requestBar.getVisibility());
		assertFalse(areaMarker.isVisible());
		assertEquals(null, circle(map, spot));
		waitFor(() -> myAreas().isEmpty());
	}

	@Test
	public void unsavedAreaIsDeletedWhenLeft() throws Exception {
		MapActivity activity = openMap();
		GoogleMap map = map(activity);
		LatLng spot = new LatLng(47.4500, 19.2000);
		map.performMapLongClick(spot);
		waitFor(() -> circle(map, spot) != null);
		assertEquals(1, myAreas().size());

		// A tap on its own marker keeps it, still offered for saving.
		map.performMarkerClick(markerAt(map, spot));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info_bar_request).getVisibility());
		assertEquals("Request streams here", text(activity.findViewById(R.id.info_bar_request), R.id.add_remove_button_text));
		assertTrue(circle(map, spot) != null);
		settle();
		assertEquals(1, myAreas().size());

		// A tap elsewhere on the map, without saving.
		map.performMapClick(BUDAPEST);
		assertEquals(View.GONE, activity.findViewById(R.id.info_bar_request).getVisibility());
		assertEquals(null, circle(map, spot));
		waitFor(() -> myAreas().isEmpty());
	}

	@Test
	public void aResizeIntoAnotherAreaIsUndone() throws Exception {
		MapActivity activity = openMap();
		GoogleMap map = map(activity);
		View requestBar = activity.findViewById(R.id.info_bar_request);
		LatLng first = new LatLng(47.4500, 19.2000);
		LatLng second = new LatLng(47.4560, 19.2000);
		for (LatLng spot : new LatLng[] {first, second}) {
			map.performMapLongClick(spot);
			waitFor(() -> circle(map, spot) != null && requestBar.getVisibility() == View.VISIBLE);
			requestBar.findViewById(R.id.add_remove_button).performClick();
		}

		// 1000 m around the first would reach the second, about 670 m away.
		map.performMarkerClick(markerAt(map, first));
		requestBar.findViewById(R.id.radius_button_1000).performClick();
		waitFor(() -> "ERROR: Intersecting areas!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, circle(map, first).getRadius(), 0);
		assertTrue(((ToggleButton) requestBar.findViewById(R.id.radius_button_100)).isChecked());
		assertFalse(((ToggleButton) requestBar.findViewById(R.id.radius_button_1000)).isChecked());
		for (AreaDataResponse a : myAreas()) {
			assertEquals(100, a.radius, 0);
		}
	}

	/**
	 * Issue 20 item 36: a map opened on a given place stays there, also when my own fix and the
	 * stream counts come.
	 */
	@Test
	public void mapOpenedOnAPlaceStaysThere() throws Exception {
		LatLng debrecen = new LatLng(47.5316, 21.6273);
		MapActivity activity = openMap(debrecen);
		GoogleMap map = map(activity);
		for (int i = 0; i < 2; i++) {
			settle();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		}
		assertEquals(debrecen, map.getCameraPosition().target);
	}

	/** Issue 19 item 8: back on the map in a new place, near a stream, it zooms in on me. */
	@Test
	public void backOnTheMapNearAStreamZoomsInOnMe() throws Exception {
		giveLocation(47.4800, 19.0400); // south Buda: no stream within 1 km
		login("100002");
		ActivityController<MapActivity> controller = build(MapActivity.class, new Intent()).setup();
		GoogleMap map = map(controller.get());
		waitFor(() -> marker(map, "Street Music Day") != null && marker(map, "Morning run on Margaret Island") != null);
		// He leaves the map and comes back there, with the streams on it.
		controller.pause().stop().restart().resume();
		settle();

		// He leaves the map, walks to the Margaret Island stream and comes back to the map.
		controller.pause().stop();
		giveLocation(47.5276, 19.0471);
		controller.restart().resume();
		settle();
		assertEquals(18, map.getCameraPosition().zoom, 0);
	}

	private static MapActivity openMap() throws Exception {
		return openMap(BUDAPEST);
	}

	/** Bence, in Budapest, opens the map on a place (from the drawer: his location). */
	private static MapActivity openMap(LatLng place) throws Exception {
		giveLocation(BUDAPEST.latitude, BUDAPEST.longitude);
		login("100002");
		for (AreaDataResponse a : myAreas()) {
			RequestUtil.deleteRequestArea(a.id, null);
		}
		waitFor(() -> myAreas().isEmpty());
		return start(MapActivity.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra(MapActivity.INITIAL_LOCATION, place));
	}

	private static GoogleMap map(MapActivity activity) throws Exception {
		AtomicReference<GoogleMap> map = new AtomicReference<GoogleMap>();
		((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
		waitFor(() -> map.get() != null);
		return map.get();
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle()) && m.isVisible()) {
				return m;
			}
		}
		return null;
	}

	private static Marker markerAt(GoogleMap map, LatLng position) {
		for (Marker m : map.getMarkers()) {
			if (position.equals(m.getPosition()) && m.isVisible()) {
				return m;
			}
		}
		return null;
	}

	/** The visible circle around a point, or null. */
	private static Circle circle(GoogleMap map, LatLng center) {
		for (Circle c : map.getCircles()) {
			if (c.getCenter().equals(center) && c.isVisible()) {
				return c;
			}
		}
		return null;
	}

	private static String text(View bar, int id) {
		return ((TextView) bar.findViewById(id)).getText().toString();
	}

	/** My request areas, as the app reads them from the server. */
	private static List<AreaDataResponse> myAreas() throws Exception {
		AtomicReference<List<AreaDataResponse>> areas = new AtomicReference<List<AreaDataResponse>>();
		RequestUtil.getUserRequestAreaList(new RestCallFinishListener() {
			@Override
			public void onFinish(Object result) {
				areas.set(((AreaDataListResponse) result).elements);
			}

			@Override
			public void onException(Exception e) {
				throw new AssertionError(e);
			}
		});
		waitFor(() -> areas.get() != null);
		return areas.get();
	}
}
