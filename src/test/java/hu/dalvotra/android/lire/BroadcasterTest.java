package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.BroadcasterActivity;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;

/**
 * Jobs 11 and 12: going live and the finish screen. The SDK's licence check refuses the
 * placeholder licence when the broadcaster builds its encoder, so no broadcast ever runs.
 */
public class BroadcasterTest extends AppTest {

	@Test
	public void goLiveMeetsTheLicenceRefusal() throws Exception {
		debugBuildWithCamera();
		BrowseActivity browse = login("100001");
		giveLocation(47.4979, 19.0402);
		assertEquals("the drawer offers broadcasting", View.VISIBLE, browse.findViewById(R.id.broadcaster).getVisibility());

		BroadcasterActivity activity = openBroadcaster();
		assertTrue(alertShows("License invalid (NanostreamException)"));

		activity.findViewById(R.id.setup_button).performClick();
		settle();
		EditText name = (EditText) activity.findViewById(R.id.setup_stream_name);
		assertEquals("Anna Kovacs's stream", name.getText().toString());
		name.setText("Evening by the river");
		tap(activity.findViewById(R.id.setup_private_circle_switch));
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

		activity.findViewById(R.id.start_button).performClick();
		settle();
		assertTrue(alertShows("Broadcaster failed to initialize"));
		assertEquals(View.GONE, activity.findViewById(R.id.stop_button).getVisibility());
	}

	/**
	 * The finish screen (done: tags and rename; delete) opens only when a running broadcast stops.
	 * After the refusal Go live only reports the failed start: no stream is made on the server,
	 * the finish screen stays hidden, and Back leaves the broadcaster.
	 */
	@Test
	public void finishScreenStaysBehindTheLicenceCheck() throws Exception {
		debugBuildWithCamera();
		login("100003");
		giveLocation(48.2082, 16.3738);
		BroadcasterActivity activity = openBroadcaster();

		activity.findViewById(R.id.start_button).performClick();
		settle();
		assertTrue(alertShows("Broadcaster failed to initialize"));
		assertEquals(View.GONE, activity.findViewById(R.id.finish_layout).getVisibility());

		final Object[] current = new Object[1];
		BroadcastUtil.getUserCurrentStream(3, new RestCallFinishListener() {
			@Override
			public void onFinish(Object response) {
				current[0] = response;
			}

			@Override
			public void onException(Exception e) {
				current[0] = e;
			}
		});
		waitFor(() -> current[0] != null);
		assertTrue("not live: " + current[0], String.valueOf(current[0]).contains("404"));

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

	private static void tap(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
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
