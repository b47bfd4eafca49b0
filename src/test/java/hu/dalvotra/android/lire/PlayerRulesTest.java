/*
 * Checks two rules the player relies on. CommentStore, polling stream 4 every 3 seconds, must
 * queue each comment only once, even when a later poll returns the same comments as new objects.
 * PlayerUtil.getTimeText must build a recording's "ago, long" text from its start and stop times.
 */
package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hu.dalvotra.android.lire.backend.CommentUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.CommentRequest;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.core.CommentStore;
import hu.dalvotra.android.lire.util.PlayerUtil;

/**
 * Rules the Player and the broadcaster's comment feed rest on: polled comments are queued once
 * each, and a recording's "ago, long" text.
 */
public class PlayerRulesTest extends AppTest {

	/**
	 * Time units in milliseconds, so the expected texts below read as sums such as 2 * M + 5 * S.
	 */
	private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

	@Test
	public void commentStoreQueuesEachPolledCommentOnce() throws Exception {
		login("301101");
		// The store's stream id 4 matches request.streamId below, so the posted comment belongs to
		// the polled stream.
		CommentStore store = new CommentStore(4);
		store.start();
		// The first poll's answer must queue at least one comment before the queue is drained.
		waitFor(store::hasNext);
		List<String> first = new ArrayList<String>();
		while (store.hasNext()) {
			first.add(store.getNext().comment);
		}
		assertTrue(first.contains("Great sound"));

		// The next poll brings the same comments as new objects: none is queued again.
		poll();
		assertFalse(store.hasNext());

		// Posts a new comment through CommentUtil, so after the next poll exactly one new item may
		// be queued.
		CommentRequest request = new CommentRequest();
		request.userId = UserUtil.getMyUserID();
		request.streamId = 4;
		request.sent = System.currentTimeMillis();
		request.comment = "Encore!";
		CommentUtil.postCommentToStream(4, request);
		settle();
		poll();
		assertEquals("Encore!", store.getNext().comment);
		assertFalse(store.hasNext());
		// A further poll returns "Encore!" again, and it must not be queued a second time.
		poll();
		assertFalse(store.hasNext());
		store.stop();
	}

	@Test
	public void recordingTimeTextUsesTheTwoLargestUnits() {
		// The "ago" part shows one unit, truncated, while the "long" part shows the two largest
		// nonzero units. For example 90 min gives "1h ago", not "2h", and 1h 2m 5s gives "1h 2m",
		// dropping the seconds.
		assertEquals("59m ago, 45s long", timeText(59 * M, 45 * S));
		assertEquals("1h ago, 2m 5s long", timeText(90 * M, 2 * M + 5 * S));
		assertEquals("23h ago, 1h 2m long", timeText(23 * H + 59 * M, H + 2 * M + 5 * S));
		assertEquals("1d ago, 1d 3h long", timeText(25 * H, D + 3 * H + 10 * M));
	}

	private static String timeText(long startedAgo, long length) {
		StreamDataResponse stream = new StreamDataResponse();
		// startedAt is taken from the current clock, so the few milliseconds that pass before
		// getTimeText runs cannot change a truncated unit.
		stream.startedAt = System.currentTimeMillis() - startedAgo;
		stream.stoppedAt = stream.startedAt + length;
		return PlayerUtil.getTimeText(RuntimeEnvironment.getApplication().getResources(), stream);
	}

	/** The store's next fetch, 3 s on, and its answer. */
	private static void poll() throws Exception {
		// Three seconds of main-looper time make the store's next fetch fall due, and settle then
		// lets its answer arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}
}
