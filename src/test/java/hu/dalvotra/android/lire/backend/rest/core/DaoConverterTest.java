/*
 * Runs DaoConverter both ways under Robolectric, which provides Android's org.json. convertTo uses
 * a DaoValueFactory to fill a class's @Key fields from a JSONObject, and convertFrom writes a
 * request's keys into a JSONObject. Counted and Flags are small DAOs for defaults and primitive
 * fields, and read wraps the parsing step. The cases cover nested objects and lists, missing and
 * null keys, literals of the wrong JSON type, broadcast elements whose class follows their type,
 * and what a request writes.
 */
package hu.dalvotra.android.lire.backend.rest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import hu.dalvotra.android.lire.backend.dao.request.AreaDataRequest;
import hu.dalvotra.android.lire.backend.dao.request.BroadcastRequest;
import hu.dalvotra.android.lire.backend.dao.request.DeviceInfoRequest;
import hu.dalvotra.android.lire.backend.dao.request.StreamsWithTagsRequest;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.PlayerStreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.factory.DaoValueFactory;

/**
 * How a JSON answer becomes the app's objects and a request becomes JSON, on Android's org.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoConverterTest {

	/** A DAO with defaults, for the keys an answer leaves out. */
	public static class Counted {
		@Key
		public Integer count = 7;
		@Key
		public String label = "none";
		public String notKeyed;
	}

	/** A request whose keys are declared with primitive types. */
	public static class Flags {
		/**
		 * Primitive key fields are written with their values, here 7 and true.
		 */
		@Key
		public int count = 7;
		@Key
		public boolean on = true;
	}

	@Test
	public void readsNestedObjectsAndLists() throws Exception {
		// org.json's parser accepts the unquoted keys and single quotes; startedAt exceeds the int
		// range and still reaches the Long field intact.
		StreamDataListResponse list = read("{elements:[{id:1, name:'Sunset', distance:0.4, startedAt:1700000000000,"
				+ " echoed:true, address:{city:'Budapest'}, user:{id:2, name:'Bence'},"
				+ " tags:[{id:3, name:'nature'}, {id:4, name:'city'}]}]}", StreamDataListResponse.class);
		StreamDataResponse s = list.elements.get(0);
		assertEquals(1, (int) s.id);
		assertEquals(0.4, s.distance, 0);
		assertEquals(1700000000000L, (long) s.startedAt);
		assertEquals(true, s.echoed);
		assertEquals("Budapest", s.address.city);
		assertEquals("Bence", s.user.name);
		assertEquals(Arrays.asList("nature", "city"), Arrays.asList(s.tags.get(0).name, s.tags.get(1).name));
	}

	@Test
	public void missingKeysAndNullsKeepTheDefaults() throws Exception {
		Counted missing = read("{notKeyed:'x'}", Counted.class);
		assertEquals(7, (int) missing.count);
		assertEquals("none", missing.label);
		assertNull(missing.notKeyed);
		// An explicit null keeps the default too, rather than clearing the field.
		Counted nulls = read("{count:null, label:null}", Counted.class);
		assertEquals(7, (int) nulls.count);
		assertEquals("none", nulls.label);
	}

	@Test
	public void aWrongLiteralTypeThrows() throws Exception {
		// Each literal has a different JSON type from its field: an integer for the Double
		// distance and the Long startedAt, a string for the Integer id, a number for the boolean
		// echoed. fail names any case that did not throw.
		for (String json : new String[] {"{distance:47}", "{startedAt:5}", "{id:'1'}", "{echoed:1}"}) {
			try {
				read(json, StreamDataResponse.class);
				fail(json);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void broadcastElementsTakeTheirClassFromTheirType() throws Exception {
		// The first two elements are both streams, but the second one adds a featured key (false
		// at that) and becomes a PlayerStreamDataResponse. The types event and scheduledEvent both
		// give an EventDataResponse, and the nested streamList is parsed too.
		List<BroadcastElementResponse> elements = read("{elements:[{type:'stream', id:1}, {type:'stream', id:2, featured:false},"
				+ " {type:'event', id:3, streamList:[{type:'stream', id:4}]}, {type:'scheduledEvent', id:5}, {type:'other', id:6}]}",
				BroadcastElementListResponse.class).elements;
		assertSame(StreamDataResponse.class, elements.get(0).getClass());
		assertSame(PlayerStreamDataResponse.class, elements.get(1).getClass());
		EventDataResponse event = (EventDataResponse) elements.get(2);
		assertTrue(event.isGeneralEvent());
		assertEquals(4, (int) event.streamList.get(0).id);
		assertTrue(((EventDataResponse) elements.get(3)).isScheduledEvent());
		// An unknown type gives a null entry instead of being dropped, so the list keeps all five
		// places.
		assertNull(elements.get(4));
		assertEquals(5, elements.size());
	}

	@Test
	public void requestsCarryEveryKeyNestedObjectsAndLists() throws Exception {
		AreaDataRequest area = new AreaDataRequest();
		area.centerLatitude = 47.5;
		JSONObject json = DaoConverter.convertFrom(area);
		assertEquals(47.5, json.getDouble("centerLatitude"), 0);
		// Fields left unset are still written, as JSON null.
		assertTrue(json.has("radius") && json.isNull("radius"));

		StreamsWithTagsRequest tags = new StreamsWithTagsRequest();
		tags.tags = Arrays.asList(3, 5);
		assertEquals("{\"tags\":[3,5]}", DaoConverter.convertFrom(tags).toString());

		BroadcastRequest broadcast = new BroadcastRequest();
		broadcast.clientData = new DeviceInfoRequest();
		JSONObject client = DaoConverter.convertFrom(broadcast).getJSONObject("clientData");
		// clientType is set without the test touching it, and the unset networkType comes out as
		// null.
		assertEquals(DeviceInfoRequest.CLIENT_TYPE_ANDROID, client.get("clientType"));
		assertTrue(client.isNull("networkType"));

		JSONObject flags = DaoConverter.convertFrom(new Flags());
		assertEquals(7, flags.getInt("count"));
		assertTrue(flags.getBoolean("on"));
	}

	/**
	 * Parses the text with org.json and converts it with a new DaoValueFactory on each call.
	 */
	private static <T> T read(String json, Class<T> clazz) throws Exception {
		return DaoConverter.convertTo(new JSONObject(json), clazz, new DaoValueFactory());
	}
}
