package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.util.PlayerStreamDataUtil;

/**
 * Jobs 5-10: watching a stream in the Player and what a viewer does there. Each test signs in as
 * a user of its own, so the server's state from other tests does not matter.
 */
public class PlayerTest extends AppTest {

	/** Length the host's media player gives every stream. */
	private static final int DURATION = 30000;

	/** The media players the app creates, in order. */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void watchPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void watchRecordedStreamCountsViewThenReplaysAndPlaysNext() throws Exception {
		login("300501");
		StreamDataResponse stream = fetch(3);
		PlayerActivity player = openPlayer(stream);

		assertEquals(DataSource.toDataSource(stream.vodhlsurl), player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		assertEquals("2d ago, 20m 0s long", text(player, R.id.meta_time_text));

		// The view counts only after 10 s of playback.
		idle(9000);
		settle();
		assertEquals(stream.views, fetch(3).views);
		idle(1000);
		waitFor(() -> fetch(3).views == stream.views + 1);

		// At the end the not-available screen offers a replay of the same stream ...
		idle(DURATION);
		assertEquals(View.VISIBLE, player.findViewById(R.id.not_available_layout).getVisibility());
		player.findViewById(R.id.not_available_replay_icon).performClick();
		waitFor(() -> player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(View.GONE, player.findViewById(R.id.not_available_layout).getVisibility());
		assertEquals(DataSource.toDataSource(stream.vodhlsurl), player().getDataSource());

		// ... and another one: the most recent stream not played yet (in the seed a live one).
		idle(DURATION);
		StreamDataResponse next = null;
		for (StreamDataResponse s : latest()) {
			if (next == null && s.id != 3) {
				next = s;
			}
		}
		player.findViewById(R.id.not_available_else_icon).performClick();
		final int nextId = next.id;
		waitFor(() -> PlayerStreamDataUtil.getCurrentStreamData().id == nextId
				&& player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(next.hlsurl != null ? next.hlsurl : next.vodhlsurl), player().getDataSource());
		assertEquals(next.name, text(player, R.id.meta_broadcast_name_text));
	}

	@Test
	public void commentOnStream() throws Exception {
		login("300601");
		StreamDataResponse stream = fetch(2);
		PlayerActivity player = openPlayer(stream);

		// Both boxes closed: their headers, echoes above comments, close the screen's bottom.
		idle(1000);
		View root = player.findViewById(R.id.meta_comments_text).getRootView();
		assertEquals(root.getHeight(), bottom(player.findViewById(R.id.comment_hitrect)));
		assertEquals(top(player.findViewById(R.id.comment_hitrect)), bottom(player.findViewById(R.id.echoes_header_text)));

		player.findViewById(R.id.meta_comments_text).performClick();
		idle(1000);
		TextView input = (TextView) player.findViewById(R.id.comment_input);
		assertEquals(root.getHeight(), bottom(player.findViewById(R.id.comment_input_container)));
		tap(input);
		assertTrue(input.isFocused());
		input.setText("Greetings from the shore");
		assertEquals("56", text(player, R.id.comment_character_count));
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("", input.getText().toString());

		// The lists are polled again 1 s after sending (on the host, once the post is in).
		settle();
		idle(1000);
		ListView list = (ListView) player.findViewById(R.id.comment_list);
		waitFor(() -> rows(list, R.id.text).stream().anyMatch(t -> t.matches("User 300601 Greetings from the shore \\ds\u00a0ago"))
				&& text(player, R.id.meta_comments_text).equals((stream.comments + 1) + " comments"));
	}

	@Test
	public void echoStreamAndSeeWhoEchoed() throws Exception {
		login("300701");
		StreamDataResponse stream = fetch(2);
		PlayerActivity player = openPlayer(stream);
		assertFalse(player.findViewById(R.id.echo_icon).isSelected());

		doubleTap(player.findViewById(R.id.video));
		assertTrue(player.findViewById(R.id.echo_icon).isSelected());

		settle();
		idle(1000);
		waitFor(() -> text(player, R.id.meta_echoes_text).equals((stream.echoes + 1) + " echoes"));
		player.findViewById(R.id.meta_echoes_text).performClick();
		ListView list = (ListView) player.findViewById(R.id.echoes_list);
		waitFor(() -> rows(list, R.id.name).contains("User 300701"));
		assertTrue(fetch(2).echoed);
	}

	@Test
	public void followAndUnfollowFromInfobar() throws Exception {
		login("300801");
		StreamDataResponse stream = fetch(3);
		PlayerActivity player = openPlayer(stream);
		View infobarSwitch = player.findViewById(R.id.infobar_switch);

		tap(infobarSwitch);
		waitFor(() -> followed().contains(3));
		assertEquals((stream.user.followers + 1) + " followers", text(player, R.id.infobar_followers));

		tap(infobarSwitch);
		waitFor(() -> !followed().contains(3));
		assertEquals(stream.user.followers + " followers", text(player, R.id.infobar_followers));
	}

	@Test
	public void reportStream() throws Exception {
		login("300901");
		PlayerActivity player = openPlayer(fetch(6));

		player.findViewById(R.id.meta_report_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.report).performClick();
		assertFalse(dialog.isShowing());
		int me = UserUtil.getMyUserID();
		waitFor(() -> server.getReporters(6).contains(me));
	}

	@Test
	public void shareStreamLink() throws Exception {
		login("301001");
		PlayerActivity player = openPlayer(fetch(2));

		player.findViewById(R.id.meta_share_text).performClick();
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The link base comes from the server's config at login.
		assertEquals(LireApplication.getPreferences("KEY_SHARE_URL_BASE", "") + "2/2", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Issue 20 item 13: the stream's data answering only after I left the player (the app in the
	 * background) starts no video there.
	 */
	@Test
	public void streamDataAnsweringAfterLeavingStartsNoVideo() throws Exception {
		login("301101");
		StreamDataResponse stream = fetch(2);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.hlsurl), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// The server answers only once I have left.
		synchronized (server) {
			ActivityController<PlayerActivity> player = build(PlayerActivity.class,
					new Intent().putExtra(PlayerActivity.STREAM_DATA, stream)).setup();
			player.pause().stop();
		}
		settle();
		idle(20000);
		for (ShadowMediaPlayer p : players) {
			assertNotEquals(ShadowMediaPlayer.State.STARTED, p.getState());
		}
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Opens the Player as the app's lists do, with the stream in "stream_data", after the host's
	 * media player has learned the stream URLs of the latest streams.
	 */
	private PlayerActivity openPlayer(StreamDataResponse stream) throws Exception {
		for (StreamDataResponse s : latest()) {
			for (String url : new String[] {s.hlsurl, s.vodhlsurl}) {
				if (url != null) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
				}
			}
		}
		PlayerActivity player = start(PlayerActivity.class,
				new Intent().putExtra(PlayerActivity.STREAM_DATA, stream));
		waitFor(() -> !players.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED);
		return player;
	}

	private ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	/** Moves the clock on, running what falls due. */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int top(View view) {
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		return xy[1];
	}

	private static int bottom(View view) {
		return top(view) + view.getHeight();
	}

	private static String text(PlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The texts the list's rows show. */
	private static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView t = (TextView) adapter.getView(i, null, list).findViewById(textId);
			texts.add(t.getText().toString());
		}
		return texts;
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN);
		touch(v, t, t + 50, MotionEvent.ACTION_UP);
		touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN);
		touch(v, t + 150, t + 200, MotionEvent.ACTION_UP);
	}

	private static void touch(View v, long down, long time, int action) {
		MotionEvent e = MotionEvent.obtain(down, time, action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The stream as the server shows it to me now, through the app's call. */
	private static StreamDataResponse fetch(int id) throws Exception {
		return (StreamDataResponse) call(callback -> BroadcastUtil.getStreamData(id, callback));
	}

	private static List<StreamDataResponse> latest() throws Exception {
		return ((StreamDataListResponse) call(callback -> BroadcastUtil.getMostRecentStreams(callback))).elements;
	}

	/** The ids of the users I follow. */
	private static List<Integer> followed() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (BasicUserDataResponse u : ((BasicUserDataListResponse) call(callback -> FollowingUtil.getFollowedList(callback))).elements) {
			ids.add(u.id);
		}
		return ids;
	}
}
