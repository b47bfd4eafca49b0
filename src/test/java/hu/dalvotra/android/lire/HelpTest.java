/*
 * Logs in, opens the help screen and checks its video list. The first item's video is set and
 * started on opening; each later item's click selects that item, clears the one before it and
 * switches the video to that item's playlist under the server's help path. Expected URLs are built
 * from the server's base URL, so they match whatever free port it took.
 */
package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import hu.dalvotra.android.lire.ui.activity.HelpActivity;

/**
 * Job 22: the help page plays one of eight videos from the help URL base (lire.help.url, which
 * AppTest points at the server's angl_help/).
 */
public class HelpTest extends AppTest {

	/**
	 * The eight items in screen order; an item's index is also its video's file number, e.g. index
	 * 3 expects 3.mp4/playlist.m3u8.
	 */
	private static final int[] ITEMS = {R.id.item0, R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5,
			R.id.item6, R.id.item7};

	@Test
	public void eachItemPlaysItsHelpVideo() throws Exception {
		login("100001");
		HelpActivity help = start(HelpActivity.class, new Intent());
		ShadowVideoView video = shadowOf((VideoView) help.findViewById(R.id.video));
		String base = server.getBaseUrl() + "angl_help/";

		assertEquals(base + "0.mp4/playlist.m3u8", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Starts at 1 because item 0 is already shown, so ITEMS[i - 1] is always the item just
		// left.
		for (int i = 1; i < ITEMS.length; i++) {
			View item = help.findViewById(ITEMS[i]);
			item.performClick();
			assertTrue(item.isSelected());
			assertFalse(help.findViewById(ITEMS[i - 1]).isSelected());
			assertEquals(base + i + ".mp4/playlist.m3u8", video.getVideoPath());
			assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		}
	}
}
