/*
 * Turns one JSON object into a broadcast element response by reading its "type" field and choosing
 * a concrete response class for DaoConverter. A "stream" becomes a player stream when the object
 * has a "featured" key, and a plain stream otherwise. Both "event" and "scheduledEvent" become an
 * event. Any other type gives null.
 */
package hu.dalvotra.android.lire.backend.rest.core.factory;

import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.PlayerStreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.DaoConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastElementFactory {
	private static final String FEATURED_FIELD_NAME = "featured";
	private static final String TYPE_FIELD_NAME = "type";
			
	/**
	 * Example: {"type":"stream","featured":true} gives a PlayerStreamDataResponse, and
	 * {"type":"scheduledEvent"} gives an EventDataResponse. The cast fails when "type" is not a
	 * string, and get throws JSONException when the key is absent.
	 */
	@SuppressWarnings("unchecked")
	public static BroadcastElementResponse createFrom(JSONObject jsonObject, IDaoValueFactory cellValueFactory) throws JSONException, IllegalAccessException, InstantiationException {
		BroadcastElementResponse response = null;
		String elementType = (String) jsonObject.get(TYPE_FIELD_NAME);
		if(elementType != null) {
			if(isStream(elementType)) {
				response = isPlayerStream(jsonObject)?
				DaoConverter.convertTo(jsonObject, PlayerStreamDataResponse.class, cellValueFactory):
				DaoConverter.convertTo(jsonObject, StreamDataResponse.class, cellValueFactory);
			} else if(isEvent(elementType)) {
				response = DaoConverter.convertTo(jsonObject, EventDataResponse.class, cellValueFactory);
			}
		}
		return response;
	}
	
	private static boolean isStream(String elementType) {
		return elementType.equals("stream");
	}
	
	private static boolean isEvent(String elementType) {
		return elementType.equals("event") || elementType.equals("scheduledEvent");
	}
	
	private static boolean isPlayerStream(JSONObject jsonObject) {
		// Only the presence of the key counts, so "featured": false still selects the player
		// stream class.
		return jsonObject.has(FEATURED_FIELD_NAME);
	}
}
