/*
 * Checks the network screens and friend invites. NetworksActivity's ViewPager pages are opened one
 * at a time through showPage, and their lists are read back through names and rows from the
 * visible view tree. The signed-in user's private circle is seeded through the app's own UserUtil
 * call, and a removal made on screen is then confirmed on the server. A comparator sort is also
 * checked on hand-built FriendDataResponse objects. FriendFinderActivity's two invite buttons are
 * checked by the share content and the SMS intent they produce.
 */
package hu.dalvotra.android.lire;

import static hu.dalvotra.android.lire.ProfileTest.call;
import static hu.dalvotra.android.lire.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.BasicUserDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.FriendDataResponse;
import hu.dalvotra.android.lire.ui.activity.FriendFinderActivity;
import hu.dalvotra.android.lire.ui.activity.NetworksActivity;
import hu.dalvotra.android.lire.ui.fragment.base.BaseAdapterFragment;

/**
 * Jobs 16 and 20: the network lists, inviting friends.
 */
public class NetworksTest extends AppTest {

	/**
	 * Job 16: Bence's six lists (Frank, a Facebook friend not using the app, last and inactive),
	 * removing David from his private circle, and Anna's two lists.
	 */
	@Test
	public void networkListsShowMyAndAnotherUsersPeople() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("100002");
		// Puts user 4 into the private circle before the screen opens, so the circle page (index
		// 3) has exactly one row to remove later.
		call(l -> UserUtil.setPrivateCircle(4, true, l));
		// An Intent without a USER_ID extra shows the signed-in user's own lists, which have six
		// pages (indexes 0 to 5) where another user's have two.
		NetworksActivity mine = start(NetworksActivity.class, new Intent());
		ViewPager pager = (ViewPager) mine.findViewById(R.id.pager);
		// assertShows only checks that the names are contained, so extra rows never fail it. The
		// title read right after showing page 0 is the one that page sets.
		assertShows(showPage(pager, 0), "Anna Kovacs", "David Szabo");
		assertEquals("Followers", text(mine, R.id.title));
		assertShows(showPage(pager, 1), "Anna Kovacs");
		View friends = showPage(pager, 2);
		assertShows(friends, "Anna Kovacs", "David Szabo", "Frank Miller");
		// The friend who does not use the app must come after all app users, so it is the last
		// visible name row.
		assertEquals("Frank Miller", last(names(friends)));
		// The last name row's parent is that friend's row, and its invite_button reads "Inactive"
		// rather than offering an invite.
		assertEquals("Inactive", ((TextView) ((View) last(rows(friends, R.id.name)).getParent()).findViewById(R.id.invite_button)).getText().toString());
		assertShows(showPage(pager, 4), "Anna Kovacs", "David Szabo");
		assertEquals("Echoes from me", text(mine, R.id.title));
		assertShows(showPage(pager, 5), "Anna Kovacs");

		// The circle page is visited after the read-only pages, so the removal cannot change what
		// they showed.
		View circle = showPage(pager, 3);
		assertEquals(Arrays.asList("David Szabo"), names(circle));
		((View) rows(circle, R.id.name).get(0).getParent()).findViewById(R.id.remove_button).performClick();
		// Each check moves the main looper on 100 ms, so the removal's answer can reach the list
		// before the names are read again.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return names(circle).isEmpty();
		});
		// The empty circle must also hold on the server, not only in the list on screen.
		assertTrue(((BasicUserDataListResponse) call(UserUtil::getMyPrivateCircle)).elements.isEmpty());

		// With USER_ID 1 the screen shows that user's lists instead, and its adapter has just two
		// pages.
		NetworksActivity hers = start(NetworksActivity.class, new Intent().putExtra(NetworksActivity.USER_ID, 1));
		ViewPager herPager = (ViewPager) hers.findViewById(R.id.pager);
		assertEquals(2, herPager.getAdapter().getCount());
		assertShows(showPage(herPager, 0), "Bence Nagy", "Clara Huber", "David Szabo");
		assertShows(showPage(herPager, 1), "Bence Nagy", "Clara Huber");
	}

	/** Friends who use the app come first, the ones to invite after them, each group in its own order. */
	@Test
	public void friendsUsingTheAppComeFirst() {
		// A null id marks a friend who does not use the app, and an integer id marks one who does.
		List<FriendDataResponse> friends = Arrays.asList(friend(null, "Eszter"), friend(2, "Bence"), friend(null, "Frank"), friend(1, "Anna"));
		Collections.sort(friends, FriendDataResponse.INVITED_COMPARATOR);
		// Expected order: the ids 2 and 1 stay in input order (neither ascending id nor
		// alphabetical), then the two null-id friends follow in input order.
		assertEquals(Arrays.asList("Bence", "Anna", "Eszter", "Frank"), Arrays.asList(friends.get(0).name, friends.get(1).name, friends.get(2).name, friends.get(3).name));
	}

	/** Job 20: the Facebook button opens the share dialog with the app's link; the SMS button an SMS with my name. */
	@Test
	public void inviteFriendsByFacebookAndSms() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("100001");
		FriendFinderActivity finder = start(FriendFinderActivity.class, new Intent());
		View facebook = finder.findViewById(R.id.facebook_layout);
		View sms = finder.findViewById(R.id.sms_layout);
		// Both layouts must become clickable before the clicks below can do anything.
		waitFor(() -> facebook.isClickable() && sms.isClickable());
		facebook.performClick();
		assertEquals(finder.getString(R.string.friend_finder_fb_link), ShareDialog.getLastSharedContent().getContentUrl().toString());
		sms.performClick();
		Intent text = shadowOf(finder).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		// The SMS intent carries no recipient number, only the "smsto:" scheme.
		assertEquals("smsto:", text.getDataString());
		assertTrue(text.getStringExtra("sms_body").startsWith("Anna Kovacs invites you"));
	}

	/**
	 * Sets only id and name, which is all the comparator test reads.
	 */
	private static FriendDataResponse friend(Integer id, String name) {
		FriendDataResponse f = new FriendDataResponse();
		f.id = id;
		f.name = name;
		return f;
	}

	/**
	 * On failure the message is the whole list of names that was found.
	 */
	private static void assertShows(View list, String... people) {
		List<String> names = names(list);
		assertTrue(names.toString(), names.containsAll(Arrays.asList(people)));
	}

	/**
	 * An empty list makes get(-1) throw, so callers must know the list has rows.
	 */
	private static <T> T last(List<T> l) {
		return l.get(l.size() - 1);
	}

	/**
	 * Relies on getItem(k) giving the fragment shown at k. The page counts as ready once its view
	 * exists and its first refresh has completed, and a further 500 ms of looper time lets the
	 * rows render.
	 */
	private static View showPage(ViewPager pager, int k) throws Exception {
		pager.setCurrentItem(k);
		BaseAdapterFragment<?> page = (BaseAdapterFragment<?>) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(k);
		waitFor(() -> page.getView() != null && page.isFirstRefreshCompleted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return page.getView();
	}

	/** The names a list shows, in order. */
	private static List<String> names(View list) {
		List<String> names = new ArrayList<String>();
		for (View v : rows(list, R.id.name)) {
			names.add(((TextView) v).getText().toString());
		}
		return names;
	}

	/** The shown views with the id, in order. */
	private static List<View> rows(View view, int id) {
		List<View> found = new ArrayList<View>();
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree, so rows on
		// hidden pages or in hidden layouts are never counted.
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
		// The view is checked before its children, giving a depth-first pre-order walk, which is
		// top-to-bottom order for a vertical list.
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(rows(((ViewGroup) view).getChildAt(i), id));
			}
		}
		return found;
	}
}
