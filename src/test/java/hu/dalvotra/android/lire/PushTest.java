package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.util.SettingsUtil;

/**
 * Push notifications: the device registration at login, and a push message's notification.
 */
public class PushTest extends AppTest {

	/**
	 * Job 24: the login registers the device, and the app keeps the id once the server took it; a
	 * reporter push about a stream posts a notification that opens the player on that stream.
	 */
	@Test
	public void loginRegistersDeviceAndPushOpensPlayer() throws Exception {
		login("300024");
		Context app = RuntimeEnvironment.getApplication();
		String regId = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.app_google_project_numb));
		waitFor(() -> regId.equals(LireApplication.getPreferences("GCM_REG_ID", "")));

		SettingsUtil.setReporterEnabled(true);
		app.sendBroadcast(push("reporter", "Anna Kovacs is live near you", "1"));
		settle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Anna Kovacs is live near you", shadowOf(posted.get(0)).getContentText().toString());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, ((StreamDataResponse) open.getSerializableExtra(PlayerActivity.STREAM_DATA)).id.intValue());

		PlayerActivity player = start(PlayerActivity.class, open);
		TextView name = (TextView) player.findViewById(R.id.meta_broadcast_name_text);
		waitFor(() -> "Sunset over the Danube".equals(name.getText().toString()));
	}

	/**
	 * Which pushes become notifications: with notifications off a followed user's stream posts
	 * none, and stream_stop (for a running broadcast only) posts none; an area push always does.
	 */
	@Test
	public void pushesFollowNotificationRules() throws Exception {
		login("100002");
		Context app = RuntimeEnvironment.getApplication();
		SettingsUtil.setNotificationEnabled(false);
		app.sendBroadcast(push("followed_broadcast", "Anna Kovacs is live", "1"));
		app.sendBroadcast(push("stream_stop", "Stopped", "1"));
		settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		app.sendBroadcast(push("area", "Live in your area", "2"));
		settle();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(2, ((StreamDataResponse) open.getSerializableExtra(PlayerActivity.STREAM_DATA)).id.intValue());
	}

	/** A push message as GCM delivers it: a broadcast with string extras. */
	private static Intent push(String type, String message, String streamId) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("hu.dalvotra.android.lire")
				.putExtra("type", type).putExtra("message", message).putExtra("streamId", streamId);
	}
}
