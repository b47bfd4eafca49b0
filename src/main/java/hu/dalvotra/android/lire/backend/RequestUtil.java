/*
 * Manages request areas through the "area" endpoints of the stateful REST instance. A PUT creates
 * an area from an AreaDataRequest, a POST updates one from an AreaUpdateRequest, and a DELETE
 * removes one by ID. Two GETs list either the current user's areas or every user's areas, both
 * parsed as AreaDataListResponse.
 */
package hu.dalvotra.android.lire.backend;

import hu.dalvotra.android.lire.backend.dao.request.AreaDataRequest;
import hu.dalvotra.android.lire.backend.dao.request.AreaUpdateRequest;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

/**
 * This class is a utility for handling request areas.
 */
public class RequestUtil {

	private static final String BASE_URL = "area";
	private static final String URL_ALL_USERS_REQUEST_AREAS = BASE_URL + "/all";

	public static void saveRequestArea(
			final AreaDataRequest request, 
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPut(
				BASE_URL,
				request,
				AreaDataResponse.class,
				callback);
	}


	public static void deleteRequestArea(
			final int id, 
			final RestCallFinishListener callback) {
		// Area 12 gives "area/12".
		RestFactory.getStatefullRest().doDelete(
				BASE_URL + "/" + Integer.toString(id),
				null,
				callback);
	}

	public static void getUserRequestAreaList(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				BASE_URL,
				AreaDataListResponse.class,
				callback);
	}

	/**
	 * Same list type as getUserRequestAreaList, but read from "area/all".
	 */
	public static void getAllUserRequestAreaList(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_ALL_USERS_REQUEST_AREAS,
				AreaDataListResponse.class,
				callback);
	}

	public static void updateRequestArea(
			final AreaUpdateRequest request, 
			final RestCallFinishListener callback) {
		// No response class is passed, unlike saveRequestArea, which asks for an AreaDataResponse.
		RestFactory.getStatefullRest().doPost(
				BASE_URL,
				request,
				null,
				callback);
	}
}
