package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.BroadcastRequest;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.EventActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.TagActivity;
import hu.dalvotra.android.lire.ui.core.LocationTest;
import hu.dalvotra.android.lire.ui.adapter.BasePagerAdapter;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;

/**
 * Browse's pages: the stream grids with their sort bar and pull to refresh, and the events and
 * tags pages leading to an event's and a tag's streams.
 */
public class BrowseTest extends AppTest {

	@Test
	public void browseStreams() throws Exception {
		giveLocation(47.4979, 19.0402);
		BrowseActivity browse = login("100001");
		ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);
		TextView title = (TextView) browse.findViewById(R.id.title);

		// Most recent: the streams Anna may see (Clara's circle-only one too), newest first.
		View recent = page(pager, 0);
		waitFor(() -> ids(recent).containsAll(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)));
		assertEquals("Most recent", title.getText().toString());
		assertOrdered(StreamDataResponse.LATEST_COMPARATOR, items(recent));

		// The sort bar: Closest, then Latest again.
		recent.findViewById(R.id.sort_second).performClick();
		settle();
		assertOrdered(StreamDataResponse.CLOSEST_COMPARATOR, items(recent));
		assertTrue(items(recent).get(0).distance < items(recent).get(items(recent).size() - 1).distance);
		recent.findViewById(R.id.sort_first).performClick();
		settle();
		assertOrdered(StreamDataResponse.LATEST_COMPARATOR, items(recent));

		// Pull to refresh shows an echo given meanwhile (as the player gives it) on the cell.
		int walk = ids(recent).indexOf(8);
		View cell = list(recent).getAdapter().getView(walk, null, list(recent));
		TextView echoes = (TextView) cell.findViewById(R.id.echo_text);
		int before = items(recent).get(walk).echoes;
		BroadcastUtil.echoStream(8, null);
		settle();
		pull(recent.findViewById(R.id.grid));
		waitFor(() -> items(recent).get(walk).echoes == before + 1);
		assertEquals(View.VISIBLE, echoes.getVisibility());
		assertEquals(String.valueOf(before + 1), echoes.getText().toString());

		// The other stream pages: recommended near the location sent, followed users' streams,
		// top echoed (sorted by echoes on the bar) and top viewed.
		for (int p = 1; p <= 4; p++) {
			View other = page(pager, p);
			waitFor(() -> !ids(other).isEmpty());
			assertEquals(browse.getResources().getStringArray(R.array.browse_page_titles)[p], title.getText().toString());
		}
		for (StreamDataResponse s : items(page(pager, 2))) {
			assertTrue(s.user.followed);
		}
		View echoed = page(pager, 3);
		echoed.findViewById(R.id.sort_second).performClick();
		settle();
		assertOrdered(StreamDataResponse.ECHOES_COMPARATOR, items(echoed));

		// A tap on a cell opens the player with that stream.
		View first = page(pager, 0);
		shadowOf(browse).clearNextStartedActivities();
		list(first).performItemClick(null, 0, 0);
		Intent player = shadowOf(browse).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		StreamDataResponse stream = (StreamDataResponse) player.getSerializableExtra("stream_data");
		assertEquals(items(first).get(0).id, stream.id);
		assertEquals(items(first).get(0).hlsurl, stream.hlsurl);
	}

	@Test
	public void eventStreams() throws Exception {
		giveLocation(47.4979, 19.0402);
		BrowseActivity browse = login("100002");
		ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);

		View events = page(pager, 5);
		waitFor(() -> ids(events).contains(1));
		shadowOf(browse).clearNextStartedActivities();
		list(events).performItemClick(null, ids(events, true).indexOf(1), 0);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("EVENT_ID", -1));

		// The event's streams, newest first, under a header from the newest.
		EventActivity event = start(EventActivity.class, intent);
		View root = event.findViewById(R.id.name_text).getRootView();
		waitFor(() -> ids(root).containsAll(Arrays.asList(4, 5)));
		List<StreamDataResponse> streams = items(root);
		assertOrdered(StreamDataResponse.LATEST_COMPARATOR, streams);
		for (StreamDataResponse s : streams) {
			assertEquals(1, (int) s.eventId);
		}
		assertEquals(streams.get(0).name, ((TextView) event.findViewById(R.id.name_text)).getText().toString());
		assertEquals(streams.size() + " streams", ((TextView) event.findViewById(R.id.streams_count_text)).getText().toString());
	}

	/** A followed user's 49 streams (circle only, seen by me alone): the followed page shows 48 cells. */
	@Test
	public void followedPageShowsAtMost48Streams() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("b18-2");
		int viewer = UserUtil.getMyUserID();
		close();
		LoginManager.getInstance().logOut();
		login("b18-1");
		call(l -> UserUtil.setPrivateCircle(viewer, true, l));
		BroadcastRequest request = new BroadcastRequest();
		request.restricted = true;
		for (int i = 0; i < 49; i++) {
			request.name = "Circle stream " + i;
			call(l -> BroadcastUtil.createStream(request, l));
		}
		int owner = UserUtil.getMyUserID();
		close();
		LoginManager.getInstance().logOut();
		login("b18-2");
		call(l -> FollowingUtil.follow(owner, l));
		ViewPager pager = (ViewPager) start(BrowseActivity.class, new Intent()).findViewById(R.id.pager);
		View followed = page(pager, 2);
		waitFor(() -> !ids(followed).isEmpty());
		AbsListView grid = list(followed);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			grid.getAdapter().getView(i, null, grid);
		}
		assertEquals(48, grid.getAdapter().getCount());
	}

	@Test
	public void tagStreams() throws Exception {
		giveLocation(47.4979, 19.0402);
		BrowseActivity browse = login("100002");
		ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);

		View tags = page(pager, 6);
		waitFor(() -> list(tags).getAdapter() != null && list(tags).getAdapter().getCount() > 0);
		AbsListView list = list(tags);
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof TagResponse && "music".equals(((TagResponse) item).name)) {
				row = i;
			}
		}
		TagResponse music = (TagResponse) list.getItemAtPosition(row);
		shadowOf(browse).clearNextStartedActivities();
		list.performItemClick(null, row, 0);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		assertEquals(TagActivity.class.getName(), intent.getComponent().getClassName());

		TagActivity tag = start(TagActivity.class, intent);
		View root = tag.findViewById(R.id.name_text).getRootView();
		// The tag's streams, the two street concerts among them.
		waitFor(() -> ids(root).containsAll(Arrays.asList(4, 5)));
		for (StreamDataResponse s : items(root)) {
			assertTrue(s.tags.contains(music));
		}
		assertEquals("music", ((TextView) tag.findViewById(R.id.name_text)).getText().toString());
	}

	/**
	 * Issue 20 items 17 and 35: at sea (the place has no country code) Browse still shows, and
	 * after a pause without a stop (a dialog activity on top) its page refreshes on by itself.
	 */
	@Test
	@Config(shadows = LocationTest.HostGeocoder.class)
	public void atSeaAndAfterAPauseThePageRefreshesOn() throws Exception {
		// The host's geocoder at sea: an address without a country code.
		LocationTest.HostGeocoder.address = new Address(Locale.ENGLISH);
		giveLocation(47.4979, 19.0402);
		login("100003");
		ActivityController<BrowseActivity> browse = build(BrowseActivity.class, new Intent()).setup();
		View recent = page((ViewPager) browse.get().findViewById(R.id.pager), 0);
		waitFor(() -> ids(recent).contains(6));
		browse.pause().resume();
		settle();
		int before = items(recent).get(ids(recent).indexOf(6)).echoes;
		call(l -> BroadcastUtil.echoStream(6, l));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> items(recent).get(ids(recent).indexOf(6)).echoes == before + 1);
	}

	private static <T> void assertOrdered(Comparator<? super T> order, List<T> items) {
		for (int i = 1; i < items.size(); i++) {
			assertTrue(order.compare(items.get(i - 1), items.get(i)) <= 0);
		}
	}

	/** The page at a pager position, after a swipe there. */
	private static View page(ViewPager pager, int position) throws Exception {
		pager.setCurrentItem(position, false);
		settle();
		return ((BasePagerAdapter) pager.getAdapter()).getItem(position).getView();
	}

	@SuppressWarnings("unchecked")
	private static AbsListView list(View page) {
		View v = page.findViewById(R.id.grid);
		if (v == null) {
			v = page.findViewById(R.id.list);
		}
		return ((PullToRefreshAdapterViewBase<AbsListView>) v).getRefreshableView();
	}

	@SuppressWarnings("unchecked")
	private static List<StreamDataResponse> items(View page) {
		AdapterView<?> list = list(page);
		List<StreamDataResponse> items = new ArrayList<StreamDataResponse>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof StreamDataResponse) {
				items.add((StreamDataResponse) list.getItemAtPosition(i));
			}
		}
		return items;
	}

	/** The ids of the broadcasts a page's grid or list shows, in its order. */
	private static List<Integer> ids(View page) {
		return ids(page, false);
	}

	/** With rows: one entry per row of the view, null for a row without a broadcast (a header). */
	private static List<Integer> ids(View page, boolean rows) {
		AdapterView<?> list = list(page);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof BroadcastElementResponse) {
				ids.add(((BroadcastElementResponse) item).id);
			} else if (rows) {
				ids.add(null);
			}
		}
		return ids;
	}
}
