package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.LinkEntryActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;

/**
 * Opening a shared link: the share base comes from the server's config at login.
 */
public class SharedLinkTest extends AppTest {

	/**
	 * Job 25: the link that the player shares for a user's live stream, given to Android, goes to
	 * the app's entry screen, which opens the player on that stream and does not stay behind it.
	 */
	@Test
	public void streamLinkOpensPlayer() throws Exception {
		login("100004");
		StreamDataResponse shared = (StreamDataResponse) call(callback -> BroadcastUtil.getStreamData(1, callback));
		PlayerActivity sharing = start(PlayerActivity.class, new Intent().putExtra(PlayerActivity.STREAM_DATA, shared));
		sharing.findViewById(R.id.meta_share_text).performClick();
		Intent chooser = shadowOf(sharing).getNextStartedActivity();
		String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo entry = sharing.getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(LinkEntryActivity.class.getName(), entry.name);
		assertTrue((entry.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		start(LinkEntryActivity.class, view);
		StreamDataResponse stream = (StreamDataResponse) waitForStarted(PlayerActivity.class).getSerializableExtra(PlayerActivity.STREAM_DATA);
		assertEquals(1, stream.id.intValue());
		assertTrue(stream.isStateLive());
	}

	/**
	 * A link to a stream the user may not see (circle only) opens its owner's profile with the
	 * popup; a link to a user opens the profile.
	 */
	@Test
	public void otherLinksOpenProfile() throws Exception {
		login("300025");
		open(shareBase() + "3/7");
		Intent profile = waitForStarted(ProfileActivity.class);
		assertEquals(3, profile.getIntExtra(ProfileActivity.USER_ID, -1));
		assertTrue(profile.getBooleanExtra(ProfileActivity.START_WITH_POPUP, false));

		open(shareBase() + "2");
		profile = waitForStarted(ProfileActivity.class);
		assertEquals(2, profile.getIntExtra(ProfileActivity.USER_ID, -1));
		assertFalse(profile.getBooleanExtra(ProfileActivity.START_WITH_POPUP, false));
	}

	/** The share base the login saved from GET config. */
	private static String shareBase() throws Exception {
		waitFor(() -> !LireApplication.getPreferences("KEY_SHARE_URL_BASE", "").isEmpty());
		return LireApplication.getPreferences("KEY_SHARE_URL_BASE", "");
	}

	private static void open(String link) throws Exception {
		start(LinkEntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
