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

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hu.dalvotra.android.lire.backend.UserUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.util.SettingsUtil;
import stubs.server.ReplacementServer;

/**
 * Push notifications: the device registration at login, and a push message's notification.
 */
public class PushTest extends AppTest {

	/**
	 * Job 24: the login registers the device on the server; a push about a followed user's stream
	 * posts a notification that opens the player on that stream.
	 */
	@Test
	public void loginRegistersDeviceAndPushOpensPlayer() throws Exception {
		login("300024");
		Context app = RuntimeEnvironment.getApplication();
		int me = UserUtil.getMyUserID();
		String regId = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.app_google_project_numb));
		waitFor(() -> serverDevices(me).containsKey("host-device-1"));
		assertEquals(regId, ((Map<?, ?>) serverDevices(me).get("host-device-1")).get("notificationId"));

		app.sendBroadcast(push("followed_broadcast", "Anna Kovacs is live", "1"));
		settle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Anna Kovacs is live", shadowOf(posted.get(0)).getContentText().toString());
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

	/** The devices the replacement server keeps for a user (its state has no call that reads them back). */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> serverDevices(int userId) throws Exception {
		Field users = ReplacementServer.class.getDeclaredField("users");
		users.setAccessible(true);
		synchronized (server) {
			Object user = ((Map<Integer, Object>) users.get(server)).get(userId);
			Field devices = user.getClass().getDeclaredField("devices");
			devices.setAccessible(true);
			return new HashMap<String, Object>((Map<String, Object>) devices.get(user));
		}
	}
}
