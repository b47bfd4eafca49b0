/*
 * Reads and posts comments on a stream through the stateful REST instance. Both use
 * "media/stream/{id}/comment", and the read adds "?order=asc".
 */
package hu.dalvotra.android.lire.backend;

import hu.dalvotra.android.lire.backend.dao.request.CommentRequest;
import hu.dalvotra.android.lire.backend.dao.response.CommentListResponse;
import hu.dalvotra.android.lire.backend.rest.RestFactory;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

/**
 * This is a utility class for managing comment data.
 */
public class CommentUtil {
	
	private static final String URL_BASE = "media/stream/";
	private static final String URL_TAIL = "/comment";
	
		
	public static void getStreamComments(
			final Integer streamId, 
			final RestCallFinishListener callback) {
		RestFactory.getStatefullRest().doGet(
				URL_BASE + streamId + URL_TAIL + "?order=asc",
				CommentListResponse.class,
				callback);
	}
	
	public static void postCommentToStream(
			final Integer streamId,
			final CommentRequest request) {
		// Passes null for both the response class and the listener, so the caller gets no result
		// or error back.
		RestFactory.getStatefullRest().doPost(
				URL_BASE + streamId + URL_TAIL,
				request,
				null,
				null);
	}

}
