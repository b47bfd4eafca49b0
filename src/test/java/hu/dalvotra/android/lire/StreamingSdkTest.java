package hu.dalvotra.android.lire;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import net.lanvarel.nanoStream.streamer.FocusCallback;
import net.lanvarel.nanoStream.streamer.NanostreamPlayer;
import net.lanvarel.nanoStream.streamer.NanostreamVideoSource;
import net.lanvarel.nanoStream.streamer.nanoCamera;
import net.lanvarel.nanoStream.streamer.nanoStream;
import net.lanvarel.nanoStream.streamer.nanoStreamSettings;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 28 and the SDK rules the broadcaster rests on. The native stand-in's licence check refuses
 * every licence text.
 */
public class StreamingSdkTest extends AppTest {

	private static final String LICENSE = "NANOSTREAM_LICENSE_PLACEHOLDER";

	/**
	 * RTMP play: the player reports code 103 as an error event. (Publishing meets the check in
	 * BroadcasterTest.)
	 */
	@Test
	public void playMeetsTheLicenceRefusal() throws Exception {
		String rtmp = "rtmp://" + new URI(server.getBaseUrl()).getHost() + "/live";
		NanostreamPlayer player = nanoStream.createNanostreamPlayer();
		List<String> events = new CopyOnWriteArrayList<String>();
		player.setPlayerEventListener((event, p) -> events.add(event.GetType() + ":" + event.GetCode()));
		NanostreamPlayer.PlayerSettings playerSettings = player.getSettings();
		playerSettings.setLicense(LICENSE);
		playerSettings.setUrl(rtmp);
		playerSettings.setStreamname("stream-1");
		player.setSettings(playerSettings);
		Surface surface = new Surface(new SurfaceTexture(0));
		player.surfaceCreated(surface);
		player.start();
		waitFor(() -> events.contains("3:103"));
		player.release();
		surface.release();
	}

	/** Issue 9 item 3: a focus callback removed through nanoStream is no longer called. */
	@Test
	public void removedFocusCallbackIsNotCalled() throws Exception {
		giveBackCamera();
		// Without audio and video the SDK makes no RTMP stream (and so checks no licence): it only
		// holds the video source.
		nanoStreamSettings settings = new nanoStreamSettings();
		settings.setHaveVideo(false);
		settings.setHaveAudio(false);
		nanoStream stream = new nanoStream(settings);
		nanoCamera source = new nanoCamera(nanoStream.VideoSourceType.INTERNAL_BACK, 640, 480, 25, null, true, false);
		stream.setVideoSource((NanostreamVideoSource) source);
		Camera camera = ReflectionHelpers.getField(source, "mCamera");
		shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
		shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);

		List<String> calls = new CopyOnWriteArrayList<String>();
		FocusCallback removed = focusCallback("removed", calls);
		stream.addFocusCalback(removed);
		stream.addFocusCalback(focusCallback("kept", calls));
		stream.removeFocusCalback(removed);
		stream.setFocusArea(100, 100, 1f, 320, 240, 640, 480, 1000);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		stream.releaseVideoSource();

		assertEquals("[kept]", calls.toString());
	}

	private static FocusCallback focusCallback(String name, List<String> calls) {
		return new FocusCallback() {
			@Override
			public void onSuccess(Rect area, boolean locked) {
				calls.add(name);
			}

			@Override
			public void onFailure() {
				calls.add(name + " failed");
			}
		};
	}
}
