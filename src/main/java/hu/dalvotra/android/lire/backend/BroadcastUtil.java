/*
 * Turns the backend's stream, event and recommendation endpoints into static methods. Each method
 * builds a relative URL, picks the HTTP verb and the response class, and hands the caller's
 * RestCallFinishListener to a REST instance from RestFactory. Most methods pass the listener
 * straight through, so the caller receives the parsed response object itself. getBroadcasts,
 * getActiveStreamerUsers and getStreamsForMatrix wrap the listener instead: an AsyncTask converts
 * the list response element by element on a worker thread, and onPostExecute delivers the finished
 * list. getStreamStatistics is the only method that uses the simple REST instance rather than the
 * stateful one.
 */
package hu.dalvotra.android.lire.backend;

import android.os.AsyncTask;
import android.util.Log;

import hu.dalvotra.android.lire.backend.dao.request.BroadcastRequest;
import hu.dalvotra.android.lire.backend.dao.request.LocationRequest;
import hu.dalvotra.android.lire.backend.dao.request.RecommendByLocationAndCurrentStreamRequest;
import hu.dalvotra.android.lire.backend.dao.request.StreamsWithTagsRequest;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.PlayerStreamDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamStatResponse;
import hu.dalvotra.android.lire.backend.dao.response.TopStreamerListResponse;
import hu.dalvotra.android.lire.backend.dao.wrapped.BroadcastInfo;
import hu.dalvotra.android.lire.backend.dao.wrapped.EventInfo;
import hu.dalvotra.android.lire.backend.dao.wrapped.StreamInfo;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for handling broadcast (stream/event) related backend interfaces.
 */

public class BroadcastUtil {

	/**
	 * Base path for the stream endpoints; most URLs below append to it, e.g. URL_STREAMS +
	 * "/latest" gives "media/stream/latest".
	 */
	private static final String URL_STREAMS = "media/stream";

	private static final String URL_ECHO_STREAM_BY_ID = URL_STREAMS + "/echo/";
	private static final String URL_FOLLOWED_USERS_STREAMS = URL_STREAMS + "/followed";
	private static final String URL_MOST_RECENT_STREAMS = URL_STREAMS + "/latest";
	private static final String URL_RECOMMENDED_STREAMS = "recommendation/browse";
	private static final String URL_RECOMMENDATION_PLAYER = "recommendation/player";
	private static final String URL_RECOMMENDATION_MATRIX = "recommendation/matrix";
	private static final String URL_TAGS = URL_STREAMS + "/tags";
	private static final String URL_TOP_STREAMERS = "stat/top/streamers";
	private static final String URL_TOP_VIEWED_STREAMS = URL_STREAMS + "/top/viewed";
	private static final String URL_TOP_ECHOED_STREAMS = URL_STREAMS + "/top/echoed";
	private static final String URL_STREAM_VIEW = URL_STREAMS + "/view/";
	private static final String URL_USER_CURRENT_STREAM = URL_STREAMS + "/forUser/";
	private static final String URL_EVENT = "media/event";
	/**
	 * Format template with one positional integer, filled by getStreamEchoers, so stream 5 gives
	 * "media/stream/5/echoes".
	 */
	private static final String URL_STREAM_ECHOERS = URL_STREAMS + "/%1$d/echoes";

	private static final String URL_BROADCASTS_WITH_LOCATION = URL_STREAMS + "/broadcast/location";
	/**
	 * The public sub-URLs are meant to be appended to URL_STREAMS through getStreams or
	 * getBroadcasts; for example getBroadcasts(SUBURL_BROADCAST) requests
	 * "media/stream/broadcast".
	 */
	public static final String SUBURL_BROADCASTS_WITH_LOCATION = "/broadcast/location";

	public static final String SUBURL_BROADCAST = "/broadcast";
	public static final String SUBURL_WITH_LOCATION = "/location";
	public static final String SUBURL_FOLLOWED_WITH_LOCATION = "/location/followed";
	public static final String SUBURL_FOLLOWED = "/followed";


	private static final String URL_ACTIVE_STREAMERS = "social/active";


	/**
	 * Appended after "media/stream/{id}" by uploadToYoutubeAfterStreamStoped.
	 */
	public static final String SUBURL_YOUTUBE_UPLOAD_AFTER_STREAM_STOPED = "/youtube";


	private static final String END_SUBURL_STREAM_STAT = "/stat";
	private static final String SUBURL_REPORT_STREAM = "/report";
	/**
	 * Ends with the query parameter name, so renameStream puts the new name directly after it.
	 */
	private static final String SUBURL_RENAME_STREAM = "/rename?name=";


	private static final String SUBURL_FOR_USER = "/forUser/";
	private static final String SUBURL_TOP_VIEWED = "/top/viewed";
	private static final String SUBURL_TOP_EVENTS = "/top";
	private static final String SUBURL_ECHOED = "/top/echoed";
	private static final String SUBURL_ECHO_STREAM_BY_ID = "/echo/";
	private static final String SUBURL_MOST_RECENT_STREAMS = "/latest";
	private static final String SUBURL_TAGS = "/tags";
	private static final String SUBURL_REMOVE_STREAM = "/remove";


	public static void getMostRecentStreams(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_MOST_RECENT_STREAMS,
				StreamDataListResponse.class,
				callback);
	}

	public static void getRecommendedStreams(
			final LocationRequest request,
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPost(
				URL_RECOMMENDED_STREAMS,
				request,
				StreamDataListResponse.class,
				callback);
	}

	public static void getFollowedUsersStreams(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_FOLLOWED_USERS_STREAMS,
				StreamDataListResponse.class,
				callback);
	}

	public static void getTopEchoedStreams(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_TOP_ECHOED_STREAMS,
				StreamDataListResponse.class,
				callback);
	}

	public static void getTopViewedStreams(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_TOP_VIEWED_STREAMS,
				StreamDataListResponse.class,
				callback);
	}

	public static void getStreamsWithTags(
			final StreamsWithTagsRequest request,
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPost(
				URL_TAGS,
				request,
				StreamDataListResponse.class,
				callback);
	}

	/**
	 * Requests the same URL that getBroadcasts(SUBURL_BROADCASTS_WITH_LOCATION) would, but parses
	 * it as BroadcastElementListResponse and hands that object to the callback without any
	 * conversion.
	 */
	public static void getBroadcastsWithLocation(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_BROADCASTS_WITH_LOCATION,
				BroadcastElementListResponse.class,
				callback);
	}

	/**
	 * subUrl is joined with no separator, so it must begin with "/", as every public SUBURL
	 * constant does; SUBURL_FOLLOWED_WITH_LOCATION gives "media/stream/location/followed".
	 */
	public static void getStreams(final String subUrl, final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_STREAMS + subUrl,
				StreamListResponse.class,
				callback);
	}

	/**
	 * The caller never sees the BroadcastListResponse itself: its listener receives a
	 * List<BroadcastInfo> built off the main thread, or null when the response was null.
	 */
	public static void getBroadcasts(final String subUrl, final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_STREAMS + subUrl,
				BroadcastListResponse.class,
				new RestCallFinishListener() {
			@Override
			public void onFinish(final Object result) {
				// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main
				// thread, so the recursive conversion of events stays off the main thread while
				// the callback runs on it.
				new AsyncTask<Object, Void, List<BroadcastInfo>>() {
					@Override
					protected List<BroadcastInfo> doInBackground(Object... params) {
						if (null == result) {
							// onPostExecute passes the null result to the callback
							return null;
						}
						BroadcastListResponse list = (BroadcastListResponse) result;
						List<BroadcastInfo> infoList = new ArrayList<BroadcastInfo>();
						// Each element goes through convertBroadcastResponse; an element whose
						// type is null becomes a null entry, so consumers of the list must allow
						// null items.
						for(BroadcastResponse res : list.elements) {
							infoList.add(convertBroadcastResponse(res));

						}
						return infoList;
					}
					protected void onPostExecute(List<BroadcastInfo>	result) {
						callback.onFinish(result);
					}

				}.execute();
			}
			@Override
			public void onException(Exception e) {
				// Errors skip the conversion step and reach the caller's listener directly, on
				// whatever thread the REST layer reports them.
				callback.onException(e);
			};
		});
	}

	/**
	 * The social/active endpoint returns stream records; StreamResponse.convertToStreamInfo turns
	 * each one into a StreamInfo before the caller sees the list.
	 */
	public static void getActiveStreamerUsers(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_ACTIVE_STREAMERS,
				StreamListResponse.class,
				new RestCallFinishListener() {
			@Override
			public void onFinish(final Object result) {
				new AsyncTask<Object, Void, List<StreamInfo>>() {
					@Override
					protected List<StreamInfo> doInBackground(Object... params) {
						if (null == result) {
							// onPostExecute passes the null result to the callback
							return null;
						}
						StreamListResponse list = (StreamListResponse) result;
						List<StreamInfo> infoList = new ArrayList<StreamInfo>();
						for(StreamResponse res : list.elements) {
							infoList.add(res.convertToStreamInfo());
						}
						return infoList;
					}
					protected void onPostExecute(List<StreamInfo>	result) {
						callback.onFinish(result);
					}

				}.execute();
			}
			@Override
			public void onException(Exception e) {
				callback.onException(e);
			};
		});
	}

	/**
	 * Passed straight through, so the callback receives the PlayerStreamDataListResponse itself,
	 * unlike getStreamsForMatrix, which converts its result.
	 */
	public static void getStreamsForPlayer(final RecommendByLocationAndCurrentStreamRequest request ,final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPost(
				URL_RECOMMENDATION_PLAYER,
				request,
				PlayerStreamDataListResponse.class,
				callback);


	}

	/**
	 * Takes the same request type as getStreamsForPlayer but calls the matrix endpoint, and
	 * delivers a List<StreamInfo> built on a worker thread, or null if the response was null.
	 */
	public static void getStreamsForMatrix(final RecommendByLocationAndCurrentStreamRequest request ,
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPost(
				URL_RECOMMENDATION_MATRIX,
				request,
				StreamListResponse.class,
				new RestCallFinishListener() {

					@Override
					public void onFinish(final Object result) {
						new AsyncTask<Object, Void, List<StreamInfo>>() {
							@Override
							protected List<StreamInfo> doInBackground(Object... params) {
								if (null == result) {
									// onPostExecute passes the null result to the callback
									return null;
								}
								StreamListResponse list = (StreamListResponse) result;
								List<StreamInfo> infoList = new ArrayList<StreamInfo>();
								for(StreamResponse res : list.elements) {
									infoList.add(res.convertToStreamInfo());
								}
								return infoList;
							}
							protected void onPostExecute(List<StreamInfo>	result) {
								callback.onFinish(result);
							}

						}.execute();
					}
					@Override
					public void onException(Exception e) {
						callback.onException(e);
					};
				});
	}

	public static void getTopStreamers(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_TOP_STREAMERS,
				TopStreamerListResponse.class,
				callback);
	}

	/**
	 * Chooses the subclass from the type string: "stream" gives a StreamInfo, "event" and
	 * "scheduledEvent" give an EventInfo, and a null type returns null. The fields that every
	 * broadcast has are copied first, and the stream or event fields after that.
	 */
	private static BroadcastInfo convertBroadcastResponse(final BroadcastResponse resp) {
		BroadcastInfo info = null;
		if (null == resp.type) {
			info = null;
		} else {
			if (resp.type.equals("stream")) {
				info = new StreamInfo();
			} else if (resp.type.equals("event") || resp.type.equals("scheduledEvent") ) {
				info = new EventInfo();
			}

			info.id = resp.id;
			info.latitude = resp.latitude;
			info.longitude = resp.longitude;
			info.name = resp.name;
			info.previewUrl = resp.previewUrl;

			// The branch follows the type field of the newly built info object, not the response's
			// type string.
			if (info.type == BroadcastInfo.Type.stream) {
				((StreamInfo)info).user = resp.user;
				((StreamInfo)info).hlsurl = resp.hlsurl;
				((StreamInfo)info).rtmpurl = resp.rtmpurl;
				((StreamInfo)info).rtspurl = resp.rtspurl;
			} else if (info.type == BroadcastInfo.Type.event) {
				// Sub-streams are converted recursively. Only results that are StreamInfo join the
				// event's streamList; a nested event or a null-type entry is logged and dropped.
				for (BroadcastResponse subStream : resp.streamList) {
					BroadcastInfo subInfo = convertBroadcastResponse(subStream);
					if (subInfo instanceof StreamInfo) {
						((EventInfo)info).streamList.add((StreamInfo)subInfo);
					} else {
						Log.e("StreamListUtil", "Event's streamlist contains not Stream element too!");
					}
				}
			}
		}
		return info;
	}

	public static void createStream(
			final BroadcastRequest request,
			final RestCallFinishListener callback) {
		// Creating a stream is a PUT to the collection URL, while updateStream POSTs to the same
		// URL; both ask for a StreamResponse.
		RestFactory.getStatefullRest().doPut(
				URL_STREAMS,
				request,
				StreamResponse.class,
				callback);
	}

	/** Stops the stream.
	 *
	 * @param streamId
	 * @param callback
	 */
	public static void stopStream(
			final int streamId,
			final RestCallFinishListener callback) {
		// Stopping a stream is a DELETE on its own URL, e.g. 42 gives "media/stream/42";
		// deleteStream targets "media/stream/42/remove" instead.
		final String url = URL_STREAMS + "/" + streamId;
		RestFactory.getStatefullRest().doDelete(
				url,
				null,
				callback);

	}

	/** Removes the stream.
	 *
	 * @param streamId
	 * @param callback
	 */
	public static void deleteStream(
			final int streamId,
			final RestCallFinishListener callback) {
		final String url = URL_STREAMS + "/" + streamId + SUBURL_REMOVE_STREAM;
		RestFactory.getStatefullRest().doDelete(
				url,
				null,
				callback);

	}

	public static void updateStream(
			final BroadcastRequest request,
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPost(
				URL_STREAMS,
				request,
				StreamResponse.class,
				callback);
	}

	/**
	 * Fetches "media/event/top" as an EventDataListResponse; getEvent(3) fetches "media/event/3"
	 * as a single EventDataResponse.
	 */
	public static void getEvents(final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_EVENT + SUBURL_TOP_EVENTS,
				EventDataListResponse.class,
				callback);
	}

	public static void getEvent(final int eventId, final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_EVENT + "/" + eventId,
				EventDataResponse.class,
				callback);
	}

	/**
	 * Echo a broadcast.
	 * @param streamId Integer value of the ID of the echoed stream (broadcast)
	 * @param callback callback method for handling http response.
	 */
	public static void echoStream(
			final Integer streamId,
			final RestCallFinishListener callback) {
		// streamId.toString() throws NullPointerException for a null Integer, so callers must pass
		// a value. The PUT carries no body and no response class.
		RestFactory.getStatefullRest().doPut(
				URL_ECHO_STREAM_BY_ID + streamId.toString(),
				null,
				null,
				callback);
	}

	public static void getStreamStatistics(final Integer streamId, final RestCallFinishListener callback) {
		// Uses the simple REST instance, not the stateful one; stream 7 requests
		// "media/stream/7/stat".
		RestFactory.getSimpleRest().doGet(getStatUrl(streamId), StreamStatResponse.class, callback);
	}

	private static String getStatUrl(final Integer streamId) {
		return URL_STREAMS + "/" + streamId.toString() + END_SUBURL_STREAM_STAT;
	}

	/**
	 * View a broadcast.
	 * @param streamId Integer value of the ID of the watched stream (broadcast)
	 * @param callback callback method for handling http response.
	 */
	public static void viewStream(
			final Integer streamId,
			final RestCallFinishListener callback) {
		// Records a view with a PUT to "media/stream/view/{id}" that has no body; like echoStream,
		// it needs a non-null streamId.
		RestFactory.getStatefullRest().doPut(
				URL_STREAM_VIEW + streamId.toString(),
				null,
				null,
				callback);
	}

	/**
	 * The ID here is a user ID, not a stream ID: user 12 gives "media/stream/forUser/12", parsed
	 * as StreamDataResponse.
	 */
	public static void getUserCurrentStream(
			final Integer userId,
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_USER_CURRENT_STREAM + userId.toString(),
				StreamDataResponse.class,
				callback);
	}

	public static void uploadToYoutubeAfterStreamStoped(
			final Integer streamId,
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doPost(
				URL_STREAMS + "/" + streamId + SUBURL_YOUTUBE_UPLOAD_AFTER_STREAM_STOPED,
				null,
				null,
				callback);
	}

	public static void getStreamData(
			final Integer streamId, final RestCallFinishListener callback) {

		// String concatenation turns a null streamId into the text "null" instead of throwing,
		// unlike the toString() calls above.
		RestFactory.getStatefullRest().doGet(
				URL_STREAMS + "/" + streamId,
				StreamDataResponse.class,
				callback);
	}

	public static void reportStream(final Integer streamId, final RestCallFinishListener callback) {
		// PUT to "media/stream/{id}/report" with no body and no response class.
		RestFactory.getStatefullRest().doPut(
				URL_STREAMS + "/" + streamId + SUBURL_REPORT_STREAM,
				null,
				null,
				callback);
	}

	public static void renameStream(
			final Integer streamId,
			final String name,
			final RestCallFinishListener callback) {
		// The name goes after "?name=" exactly as given, so any URL encoding must be done already;
		// stream 4 with the name "x" gives "media/stream/4/rename?name=x".
		RestFactory.getStatefullRest().doPut(
				URL_STREAMS + "/" + streamId + SUBURL_RENAME_STREAM + name,
				null,
				null,
				callback);
	}

	public static void getStreamEchoers(
			final Integer streamId,
			final RestCallFinishListener callback)
	{
		// Parsed as BasicUserDataListResponse, the same list type that FollowingUtil uses for its
		// user lists.
		RestFactory.getStatefullRest().doGet(
				String.format(URL_STREAM_ECHOERS, streamId),
				BasicUserDataListResponse.class,
				callback
		);
	}
}
