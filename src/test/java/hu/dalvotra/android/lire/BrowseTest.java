package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.EventActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.TagActivity;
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

		// Most recent: every stream Anna may see (Clara's circle-only one too), newest first.
		View recent = page(pager, 0);
		waitFor(() -> ids(recent).size() == 8);
		assertEquals("Most recent", title.getText().toString());
		assertEquals(Arrays.asList(2, 1, 7, 5, 4, 3, 6, 8), ids(recent));

		// The sort bar: Closest puts the stream on the Chain Bridge first, Latest restores the order.
		recent.findViewById(R.id.sort_second).performClick();
		settle();
		List<StreamDataResponse> closest = items(recent);
		assertEquals(1, (int) closest.get(0).id);
		for (int i = 1; i < closest.size(); i++) {
			assertTrue(closest.get(i - 1).distance <= closest.get(i).distance);
		}
		recent.findViewById(R.id.sort_first).performClick();
		settle();
		assertEquals(Arrays.asList(2, 1, 7, 5, 4, 3, 6, 8), ids(recent));

		// Pull to refresh shows an echo given meanwhile (as the player gives it) on the cell.
		int oldWalk = ids(recent).indexOf(8);
		View cell = list(recent).getAdapter().getView(oldWalk, null, list(recent));
		TextView echoes = (TextView) cell.findViewById(R.id.echo_text);
		int before = items(recent).get(oldWalk).echoes;
		BroadcastUtil.echoStream(8, null);
		settle();
		pull(recent.findViewById(R.id.grid));
		waitFor(() -> items(recent).get(oldWalk).echoes == before + 1);
		assertEquals(View.VISIBLE, echoes.getVisibility());
		assertEquals(String.valueOf(before + 1), echoes.getText().toString());

		// The other stream pages: recommended near the location sent, followed users' streams
		// (Bence's and Clara's), top echoed and top viewed.
		int[] sizes = {8, 4, 8, 8};
		for (int p = 1; p <= 4; p++) {
			View other = page(pager, p);
			int size = sizes[p - 1];
			waitFor(() -> ids(other).size() == size);
			assertEquals(browse.getResources().getStringArray(R.array.browse_page_titles)[p], title.getText().toString());
		}
		assertEquals(Arrays.asList(2, 7, 5, 3), ids(page(pager, 2)));
		View echoed = page(pager, 3);
		echoed.findViewById(R.id.sort_second).performClick();
		settle();
		List<StreamDataResponse> byEchoes = items(echoed);
		assertEquals(4, (int) byEchoes.get(0).id);
		for (int i = 1; i < byEchoes.size(); i++) {
			assertTrue(byEchoes.get(i - 1).echoes >= byEchoes.get(i).echoes);
		}

		// A tap on a cell opens the player with that stream.
		View first = page(pager, 0);
		shadowOf(browse).clearNextStartedActivities();
		list(first).performItemClick(null, 0, 0);
		Intent player = shadowOf(browse).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		StreamDataResponse stream = (StreamDataResponse) player.getSerializableExtra("stream_data");
		assertEquals(2, (int) stream.id);
		assertTrue(stream.hlsurl.startsWith(server.getBaseUrl()));
	}

	@Test
	public void eventStreams() throws Exception {
		giveLocation(47.4979, 19.0402);
		BrowseActivity browse = login("100002");
		ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);

		View events = page(pager, 5);
		waitFor(() -> ids(events).size() == 1);
		shadowOf(browse).clearNextStartedActivities();
		list(events).performItemClick(null, ids(events, true).indexOf(1), 0);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra(EventActivity.EVENT_ID, -1));

		EventActivity event = start(EventActivity.class, intent);
		View root = event.findViewById(R.id.name_text).getRootView();
		waitFor(() -> ids(root).size() == 2);
		assertEquals(Arrays.asList(5, 4), ids(root));
		assertEquals("Street concert, front row", ((TextView) event.findViewById(R.id.name_text)).getText().toString());
		assertEquals("2 streams", ((TextView) event.findViewById(R.id.streams_count_text)).getText().toString());
	}

	@Test
	public void tagStreams() throws Exception {
		giveLocation(47.4979, 19.0402);
		BrowseActivity browse = login("100002");
		ViewPager pager = (ViewPager) browse.findViewById(R.id.pager);

		View tags = page(pager, 6);
		waitFor(() -> list(tags).getAdapter() != null && list(tags).getAdapter().getCount() > 0);
		AbsListView list = list(tags);
		int music = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof TagResponse && "music".equals(((TagResponse) item).name)) {
				music = i;
			}
		}
		shadowOf(browse).clearNextStartedActivities();
		list.performItemClick(null, music, 0);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		assertEquals(TagActivity.class.getName(), intent.getComponent().getClassName());

		TagActivity tag = start(TagActivity.class, intent);
		View root = tag.findViewById(R.id.name_text).getRootView();
		waitFor(() -> ids(root).size() == 2);
		assertEquals(Arrays.asList(5, 4), ids(root));
		assertEquals("music", ((TextView) tag.findViewById(R.id.name_text)).getText().toString());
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
