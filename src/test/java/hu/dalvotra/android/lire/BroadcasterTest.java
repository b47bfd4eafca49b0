package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.ui.activity.BroadcasterActivity;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;

/**
 * Jobs 11 and 12: going live and the finish screen. The SDK's licence check refuses the
 * placeholder licence when the broadcaster builds its encoder, so no broadcast ever runs.
 */
public class BroadcasterTest extends AppTest {

	@Test
	public void goLiveMeetsTheLicenceRefusalAndNoFinishScreen() throws Exception {
		debugBuildWithCamera();
		BrowseActivity browse = login("100003");
		giveLocation(48.2082, 16.3738);
		assertEquals("the drawer offers broadcasting", View.VISIBLE, browse.findViewById(R.id.broadcaster).getVisibility());

		BroadcasterActivity activity = openBroadcaster();
		assertTrue(alertShows("License invalid (NanostreamException)"));

		activity.findViewById(R.id.setup_button).performClick();
		settle();
		EditText name = (EditText) activity.findViewById(R.id.setup_stream_name);
		assertEquals("Clara Huber's stream", name.getText().toString());
		name.setText("Evening by the river");
		tap(activity.findViewById(R.id.setup_private_circle_switch));
		settle();
		assertEquals("private indicator", View.VISIBLE, activity.findViewById(R.id.private_indicator).getVisibility());

		activity.findViewById(R.id.setup_add_tag_button).performClick();
		settle();
		ListView tags = findList(activity.findViewById(R.id.add_tag_container));
		int music = -1;
		for (int i = 0; i < tags.getCount(); i++) {
			Object item = tags.getItemAtPosition(i);
			if (item instanceof TagResponse && "music".equals(((TagResponse) item).name)) {
				music = i;
			}
		}
		shadowOf(tags).performItemClick(music);
		assertEquals("[1]", Arrays.toString(tags.getCheckedItemIds()));
		activity.onBackPressed();
		settle();

		// Job 12: the finish screen (done: tags and rename; delete) opens only when a running
		// broadcast stops. After the refusal Go live only reports the failed start: no stream is
		// made on the server, the finish screen stays hidden, and Back leaves the broadcaster.
		activity.findViewById(R.id.start_button).performClick();
		settle();
		assertTrue(alertShows("Broadcaster failed to initialize"));
		assertEquals(View.GONE, activity.findViewById(R.id.stop_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.finish_layout).getVisibility());
		Object current = call(callback -> BroadcastUtil.getUserCurrentStream(UserUtil.getMyUserID(), callback));
		assertTrue("not live: " + current, String.valueOf(current).contains("404"));

		// Back closes the setup pane first, then leaves.
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.setup_layout).getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** A debug build (exceptions show in dialogs) on a device with a back camera. */
	private static void debugBuildWithCamera() {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		giveBackCamera();
	}

	private static BroadcasterActivity openBroadcaster() throws Exception {
		return start(BroadcasterActivity.class, new Intent(RuntimeEnvironment.getApplication(), BroadcasterActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	private static boolean alertShows(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}
