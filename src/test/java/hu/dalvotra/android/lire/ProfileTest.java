/*
 * Checks the profile screen and the profile settings screen against the server. Each test first
 * sets data through the app's own backend calls, then drives ProfileActivity or
 * ProfileSettingsActivity, and then reads the result back through UserUtil or by opening the
 * screen again. Settings are saved only when the settings screen is left, so those tests keep the
 * ActivityController and move it through pause, stop and destroy before checking anything.
 * openSettingsOf and text wait for and read a loaded screen, and text is also used by
 * NetworksTest.
 */
package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.FollowingUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.request.BroadcastRequest;
import hu.dalvotra.android.lire.backend.dao.request.UserUpdateRequest;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.UserResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileSettingsActivity;
import hu.dalvotra.android.lire.ui.core.LireSwitch;

/**
 * Jobs 13-15: a profile and its streams, editing my profile, my settings toward another user.
 */
public class ProfileTest extends AppTest {

	/**
	 * Job 13: my profile lists my two streams and deletes one, the other's cell staying; a live
	 * user's "live now" row opens the player.
	 */
	@Test
	public void profileShowsStreamsDeletesMineAndOpensLiveNow() throws Exception {
		giveLocation(47.4979, 19.0402);
		// The count of 2 below assumes this user starts with no streams, which is why each test
		// signs in with an id of its own.
		login("e13-1");
		// The user has broadcast two streams (through the app's own call, as the broadcaster does).
		BroadcastRequest request = new BroadcastRequest();
		request.name = "My first stream";
		call(l -> BroadcastUtil.createStream(request, l));
		request.name = "My second stream";
		call(l -> BroadcastUtil.createStream(request, l));

		// USER_ID_DEFAULT as the extra shows the signed-in user's own profile.
		ProfileActivity mine = start(ProfileActivity.class, new Intent().putExtra(ProfileActivity.USER_ID, ProfileActivity.USER_ID_DEFAULT));
		waitFor(() -> text(mine, R.id.user_name).equals("User e13-1"));
		GridView grid = (GridView) mine.findViewById(R.id.streams_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		// The id and the cell view of the second stream are taken before the first is deleted, so
		// both can be compared afterwards.
		Integer kept = ((StreamDataResponse) grid.getAdapter().getItem(1)).id;
		View keptCell = grid.getAdapter().getView(1, null, grid);

		// Clicking a stream cell opens a dialog whose delete button removes that stream.
		shadowOf(grid).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 1);
		// After the deletion, the kept stream at position 0 must come back as the very same view
		// object, even with a null convertView, so the adapter reuses each item's cell instead of
		// building a new one.
		assertSame(keptCell, grid.getAdapter().getView(0, null, grid));
		UserResponse me = (UserResponse) call(UserUtil::getMyProfile);
		// The server must show only the kept stream, not just the grid.
		assertEquals(1, me.actualStreams.size());
		assertEquals(kept, me.actualStreams.get(0).id);

		// Bence is live: his profile offers the live stream.
		ProfileActivity his = start(ProfileActivity.class, new Intent().putExtra(ProfileActivity.USER_ID, 2));
		// User 2 is live in the seeded data, so the "live now" row must be visible.
		waitFor(() -> text(his, R.id.user_name).equals("Bence Nagy"));
		assertEquals(View.VISIBLE, his.findViewById(R.id.live_now_layout).getVisibility());
		his.findViewById(R.id.live_now_layout).performClick();
		Intent player = shadowOf(his).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		// The PlayerActivity intent carries the live stream as a serializable STREAM_DATA extra,
		// with id 2.
		assertEquals(Integer.valueOf(2), ((StreamDataResponse) player.getSerializableExtra(PlayerActivity.STREAM_DATA)).id);
	}

	/** Job 14: my name, email, website, statement, avatar and place are saved when I leave the settings. */
	@Test
	public void editingMyProfileSavesItOnLeaving() throws Exception {
		giveLocation(48.2082, 16.3738);
		login("e14-1");
		// build(...).setup() keeps the controller, so the test can take the screen through pause,
		// stop and destroy itself; the saving happens there.
		ActivityController<ProfileSettingsActivity> settings = build(ProfileSettingsActivity.class, new Intent()).setup();
		ProfileSettingsActivity activity = settings.get();
		waitFor(() -> text(activity, R.id.name).equals("User e14-1"));
		((EditText) activity.findViewById(R.id.name)).setText("Emma Weber");
		((EditText) activity.findViewById(R.id.email)).setText("emma@example.com");
		((EditText) activity.findViewById(R.id.website)).setText("www.example.com/emma");
		((EditText) activity.findViewById(R.id.statement)).setText("Cafes of Vienna.");
		// A new avatar: the picker's answer carries a photo.
		activity.findViewById(R.id.thumbnail).performClick();
		// The avatar click starts a picker for a result. Answering RESULT_OK with a 400x300 Bitmap
		// under "data" counts as picking a photo.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		// Leaving the screen is what saves all the edits, so nothing is checked before this line.
		settings.pause().stop().destroy();

		ProfileActivity profile = start(ProfileActivity.class, new Intent());
		waitFor(() -> text(profile, R.id.user_name).equals("Emma Weber"));
		assertEquals("emma@example.com", text(profile, R.id.user_mail));
		assertEquals("www.example.com/emma", text(profile, R.id.user_webpage));
		assertEquals("Cafes of Vienna.", text(profile, R.id.user_status));
		assertEquals("Wien, Austria", text(profile, R.id.user_place));
		UserResponse me = (UserResponse) call(UserUtil::getMyProfile);
		// An avatar URL with this user's id in "/img/avatar-<id>-" shows the picked photo was
		// uploaded; on failure the message is the URL.
		assertTrue(me.avatarUrl, me.avatarUrl.contains("/img/avatar-" + me.id + "-"));
	}

	/** Issue 9 item 2: clearing only the email sends the update, and the server's email becomes empty. */
	@Test
	public void clearingOnlyTheEmailEmptiesIt() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("e14-2");
		// Gives the user an email first, so the field opens non-empty and clearing it is a real
		// change.
		UserUpdateRequest update = new UserUpdateRequest();
		update.email = "old@example.com";
		call(l -> UserUtil.updateMyProfile(update, l));
		ActivityController<ProfileSettingsActivity> settings = build(ProfileSettingsActivity.class, new Intent()).setup();
		ProfileSettingsActivity activity = settings.get();
		waitFor(() -> text(activity, R.id.email).equals("old@example.com"));
		((EditText) activity.findViewById(R.id.email)).setText("");
		settings.pause().stop().destroy();
		// The update is sent on leaving, so the test waits for it to finish before reading the
		// profile.
		settle();
		// The server must hold an empty string; a null email would fail this assertEquals.
		assertEquals("", ((UserResponse) call(UserUtil::getMyProfile)).email);
	}

	/**
	 * Job 15: Anna and Bence follow each other. Each of her four switches toward him reaches the
	 * server (seen on reopening), and switching them back restores them.
	 */
	@Test
	public void mySettingsTowardAnotherUserAreSaved() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("100001");
		// The four switches toward the other user, tapped in this order on each pass.
		int[] ids = {R.id.private_switch, R.id.follow_switch, R.id.noti_switch, R.id.usernoti_switch};
		ProfileSettingsActivity first = openSettingsOf(2, "Bence Nagy");
		// The starting states are recorded rather than assumed, so each later pass expects the
		// inverse of what was found and then the original states.
		boolean[] before = new boolean[ids.length];
		for (int k = 0; k < ids.length; k++) {
			LireSwitch s = (LireSwitch) first.findViewById(ids[k]);
			assertTrue(s.isEnabled());
			before[k] = s.isChecked();
			tap(s);
		}
		// The saves must reach the server before the screen is reopened, or the reopened screen
		// would show old states.
		settle();
		ProfileSettingsActivity second = openSettingsOf(2, "Bence Nagy");
		for (int k = 0; k < ids.length; k++) {
			LireSwitch s = (LireSwitch) second.findViewById(ids[k]);
			assertEquals(!before[k], s.isChecked());
			tap(s);
		}
		settle();
		// A third opening must show every switch back at its recorded starting state.
		ProfileSettingsActivity third = openSettingsOf(2, "Bence Nagy");
		for (int k = 0; k < ids.length; k++) {
			assertEquals(before[k], ((LireSwitch) third.findViewById(ids[k])).isChecked());
		}
	}

	/** Toward a user who neither follows nor is followed, only the circle switch works. */
	@Test
	public void settingsTowardAStrangerOfferOnlyTheCircle() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("100002");
		ProfileSettingsActivity settings = openSettingsOf(3, "Clara Huber");
		assertTrue(settings.findViewById(R.id.private_switch).isEnabled());
		for (int id : new int[] {R.id.follow_switch, R.id.noti_switch, R.id.usernoti_switch}) {
			LireSwitch s = (LireSwitch) settings.findViewById(id);
			assertFalse(s.isEnabled());
			// Tapping a disabled switch must leave it unchecked.
			tap(s);
			assertFalse(s.isChecked());
		}
		settle();
		// The server must also still report followedAsEvent false after the taps.
		assertFalse(((UserResponse) call(l -> UserUtil.getUserProfile(3, l))).followedAsEvent);
	}

	/**
	 * Issue 20 item 15: a stranger I follow from another screen meanwhile gets working follow
	 * switches when I come back to my settings toward him.
	 */
	@Test
	public void followingElsewhereEnablesTheSwitchesOnReturn() throws Exception {
		giveLocation(47.4979, 19.0402);
		login("e15-3");
		ActivityController<ProfileSettingsActivity> settings = build(ProfileSettingsActivity.class,
				new Intent().putExtra(ProfileSettingsActivity.USER_ID, 4)).setup();
		waitFor(() -> text(settings.get(), R.id.user_name).equals("David Szabo"));
		assertFalse(settings.get().findViewById(R.id.follow_switch).isEnabled());
		// The screen is only stopped, not destroyed, while following happens through the API.
		// Restarting and resuming it must then enable the switches, so the follow state has to be
		// refreshed on return, not only on create.
		settings.pause().stop();
		call(l -> FollowingUtil.follow(4, l));
		settings.restart().resume();
		waitFor(() -> settings.get().findViewById(R.id.follow_switch).isEnabled()
				&& settings.get().findViewById(R.id.noti_switch).isEnabled());
	}

	/**
	 * Waits until the other user's name shows, so callers get a screen whose data has loaded.
	 */
	private static ProfileSettingsActivity openSettingsOf(int userId, String name) throws Exception {
		ProfileSettingsActivity settings = start(ProfileSettingsActivity.class, new Intent().putExtra(ProfileSettingsActivity.USER_ID, userId));
		waitFor(() -> text(settings, R.id.user_name).equals(name));
		return settings;
	}

	/**
	 * Package-private and static so that NetworksTest can import it. It throws ClassCastException
	 * if the view with that id is not a TextView.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
