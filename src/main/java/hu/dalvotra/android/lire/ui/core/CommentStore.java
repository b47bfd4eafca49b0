/*
 * Polls a stream's comments every three seconds through a Handler and queues only comments that
 * are neither shown nor queued yet. A caller drains them one by one with hasNext and getNext.
 * start and stop affect only the polling, and the queue and the shown set persist across them.
 */
package hu.dalvotra.android.lire.ui.core;

import android.os.Handler;

import hu.dalvotra.android.lire.backend.CommentUtil;
import hu.dalvotra.android.lire.backend.dao.response.CommentListResponse;
import hu.dalvotra.android.lire.backend.dao.response.CommentResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class CommentStore {

	private static final long REFRESH_INTERVAL_MILLISECS = 3000;
	
	private Handler handler;
	
	private final int streamId;
	
	private Set<CommentResponse> alreadyShown;
	private Queue<CommentResponse> needToShow;
	
	private Runnable refresher = new Runnable() {
		
		@Override
		public void run() {
			CommentUtil.getStreamComments(streamId, commentsCallback);
			// Rescheduled after every request whatever its outcome, so polling continues until
			// stop removes the pending post.
			handler.postDelayed(this, REFRESH_INTERVAL_MILLISECS);
		}
	};
	
	private RestCallFinishListener commentsCallback = new RestCallFinishListener() {
		
		@Override
		public void onFinish(Object result) {
			List<CommentResponse> comments = ((CommentListResponse) result).elements;
			// Duplicates are removed by CommentResponse equality: for a response [a, b, c] where a
			// was shown and b is queued, only c is appended.
			comments.removeAll(alreadyShown);
			comments.removeAll(needToShow);
			
			needToShow.addAll(comments);
		}
		
		@Override
		public void onException(Exception e) { }
	};
	
	public CommentStore(int streamId) {
		this.streamId = streamId;
		alreadyShown = new HashSet<CommentResponse>();
		needToShow = new LinkedList<CommentResponse>();
		// A Handler built without arguments binds to the constructing thread's Looper, so the
		// store must be created on a thread that has one.
		handler = new Handler();
	}
	
	/**
	 * Only affects the fetching of the comments
	 */
	public void start() {
		handler.post(refresher);
	}
	
	/**
	 * Only affects the fetching of the comments
	 */
	public void stop() {
		handler.removeCallbacks(refresher);
	}
	
	public boolean hasNext() {
		return needToShow.peek() != null;
	}
	
	public CommentResponse getNext() {
		// Returns null when the queue is empty, so call hasNext first.
		CommentResponse toReturn = needToShow.poll();
		alreadyShown.add(toReturn);
		return toReturn;
	}
	
}
