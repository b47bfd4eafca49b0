/*
 * Drives the drawer's user search as a user would: it logs in, opens the drawer without animation,
 * types a name, sends the keyboard's search action, waits for the result list, checks its single
 * row and taps it to see the profile screen started for that user.
 */
package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;

/**
 * Searching users from the drawer.
 */
public class UserSearchTest extends AppTest {

	/** Job 27: the drawer's search field finds a user by name, and a tap on the result opens the profile. */
	@Test
	public void searchFindsUserAndOpensProfile() throws Exception {
		BrowseActivity browse = login("100004");
		View drawer = browse.findViewById(R.id.drawer);
		int width = drawer.getLayoutParams().width;
		((DrawerLayout) browse.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
		settle();
		assertEquals(width, drawer.getWidth());
		EditText search = (EditText) browse.findViewById(R.id.user_search);
		tap(search);
		assertTrue(search.isFocused());
		search.setText("clara");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		ListView results = (ListView) browse.findViewById(R.id.user_search_list);
		// Results appear later, so the test polls until the list has a child view before counting
		// its items.
		waitFor(() -> results.getChildCount() > 0);
		assertEquals(1, results.getCount());
		TextView name = (TextView) results.getChildAt(0).findViewById(R.id.name);
		assertEquals("Clara Huber", name.getText().toString());
		name.performClick();
		// The -1 default makes a missing user id fail instead of passing.
		assertEquals(3, waitForStarted(ProfileActivity.class).getIntExtra(ProfileActivity.USER_ID, -1));
	}
}
