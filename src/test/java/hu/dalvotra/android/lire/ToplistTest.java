package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.ToplistActivity;

/**
 * The toplists: four boards, following from a row, and watching a user who is live.
 */
public class ToplistTest extends AppTest {

	@Test
	public void toplists() throws Exception {
		giveLocation(47.5316, 21.6273);
		login("100004");
		ToplistActivity toplist = start(ToplistActivity.class,
				new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		ViewPager pager = (ViewPager) toplist.findViewById(R.id.pager);
		TextView title = (TextView) toplist.findViewById(R.id.title);
		String[] titles = toplist.getResources().getStringArray(R.array.toplist_page_titles);

		// Each board shows its title and numbers its rows.
		for (int p = 0; p < 4; p++) {
			pager.setCurrentItem(p, false);
			PullToRefreshListView list = list(pager, p);
			waitFor(() -> rows(list).size() >= 2);
			assertEquals(titles[p], title.getText().toString());
			List<View> rows = rows(list);
			for (int i = 0; i < rows.size(); i++) {
				assertEquals(String.valueOf(i + 1), text(rows.get(i), R.id.position));
			}
		}

		// Unfollow Bence from the friends board: the country board next to it, told of the change,
		// still shows the country's users only (Clara lives in Austria). Then follow him again.
		pager.setCurrentItem(2, false);
		waitFor(() -> rows(list(pager, 1)).size() >= 2);
		tap(row(rows(list(pager, 2)), "Bence Nagy").findViewById(R.id.switch_follow));
		settle();
		assertFalse(names(rows(list(pager, 1))).contains("Clara Huber"));
		call(l -> FollowingUtil.follow(2, l));

		// No follow switch on my own row. Follow Clara from hers: the board, pulled again, shows
		// her followed; then unfollow.
		pager.setCurrentItem(0, false);
		PullToRefreshListView weekly = list(pager, 0);
		waitFor(() -> names(rows(weekly)).contains("Clara Huber"));
		assertEquals(View.INVISIBLE, row(rows(weekly), "David Szabo").findViewById(R.id.switch_follow).getVisibility());
		for (boolean follow : new boolean[] {true, false}) {
			CheckBox sw = (CheckBox) row(rows(weekly), "Clara Huber").findViewById(R.id.switch_follow);
			assertEquals(!follow, sw.isChecked());
			tap(sw);
			settle();
			pull(weekly);
			waitFor(() -> ((CheckBox) row(rows(weekly), "Clara Huber").findViewById(R.id.switch_follow)).isChecked() == follow);
		}

		// Anna is live: her row's "live now" opens her stream in the player.
		View anna = row(rows(weekly), "Anna Kovacs");
		assertEquals(View.VISIBLE, anna.findViewById(R.id.live_now).getVisibility());
		assertEquals(View.GONE, row(rows(weekly), "Clara Huber").findViewById(R.id.live_now).getVisibility());
		shadowOf(toplist).clearNextStartedActivities();
		anna.findViewById(R.id.live_now).performClick();
		waitFor(() -> shadowOf(toplist).peekNextStartedActivity() != null);
		Intent player = shadowOf(toplist).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		StreamDataResponse stream = (StreamDataResponse) player.getSerializableExtra("stream_data");
		assertEquals(1, (int) stream.id);
		assertTrue(stream.isStateLive());
	}

	private static PullToRefreshListView list(ViewPager pager, int position) {
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
		return (PullToRefreshListView) page.findViewById(R.id.list);
	}

	/** The rows the board's list shows, as its adapter makes them. */
	private static List<View> rows(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	private static View row(List<View> rows, String name) {
		for (View row : rows) {
			if (name.equals(text(row, R.id.name))) {
				return row;
			}
		}
		throw new AssertionError("no row for " + name);
	}

	private static List<String> names(List<View> rows) {
		List<String> names = new ArrayList<String>();
		for (View row : rows) {
			names.add(text(row, R.id.name));
		}
		return names;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

}
