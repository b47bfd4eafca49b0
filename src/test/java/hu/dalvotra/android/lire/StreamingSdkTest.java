package hu.dalvotra.android.lire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.view.Surface;

import net.lanvarel.nanoStream.streamer.AspectRatio;
import net.lanvarel.nanoStream.streamer.FocusCallback;
import net.lanvarel.nanoStream.streamer.NanostreamException;
import net.lanvarel.nanoStream.streamer.NanostreamPlayer;
import net.lanvarel.nanoStream.streamer.NanostreamVideoSource;
import net.lanvarel.nanoStream.streamer.nanoCamera;
import net.lanvarel.nanoStream.streamer.nanoStream;
import net.lanvarel.nanoStream.streamer.nanoStreamSettings;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

	/** Issue 21 find 41: a stream built without log settings is refused, not taken as created. */
	@Test
	public void streamWithoutLogSettingsIsRefused() {
		nanoStreamSettings settings = new nanoStreamSettings();
		settings.setHaveVideo(false);
		settings.setLogSettings(null);
		try {
			new nanoStream(settings).release();
			fail("created");
		} catch (NanostreamException e) {
			assertEquals("Library not initialized", e.getMessage());
		}
	}

	/**
	 * Issue 21 finds 20, 50, 52: a YV12 frame turned by 180 degrees has each plane reversed; a 4:3
	 * crop of a 64x64 NV21 frame takes the chroma rows of its band (4 to 27); a 16:9 crop of a
	 * 64x48 YV12 frame keeps its luma.
	 */
	@Test
	public void videoEncoderTurnsAndCropsFrames() {
		Object encoder = videoEncoder(4, 4, AspectRatio.RATIO_4_3, NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_YV12);
		byte[] frame = new byte[24];
		byte[] turned = new byte[24];
		for (int i = 0; i < 24; i++) {
			frame[i] = (byte) i;
			turned[i] = (byte) (i < 16 ? 15 - i : i < 20 ? 35 - i : 43 - i);
		}
		assertArrayEquals(turned, ReflectionHelpers.callInstanceMethod(encoder, "rotate", ClassParameter.from(byte[].class, frame)));

		encoder = videoEncoder(64, 64, AspectRatio.RATIO_4_3, NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21);
		frame = new byte[64 * 64 * 3 / 2];
		for (int i = 64 * 64; i < frame.length; i++) {
			frame[i] = (byte) ((i - 64 * 64) / 64);
		}
		byte[] cropped = ReflectionHelpers.callInstanceMethod(encoder, "crop", ClassParameter.from(byte[].class, frame));
		assertEquals(4, cropped[64 * 48]);
		assertEquals(27, cropped[cropped.length - 1]);

		encoder = videoEncoder(64, 48, AspectRatio.RATIO_16_9, NanostreamVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_YV12);
		frame = new byte[64 * 48 * 3 / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i < 64 * 48 ? 1 : 2);
		}
		byte[] banded = ReflectionHelpers.callInstanceMethod(encoder, "preProcessBuffer",
				ClassParameter.from(byte[].class, frame), ClassParameter.from(AspectRatio.class, AspectRatio.RATIO_16_9),
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true),
				ClassParameter.from(int.class, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
		assertEquals(1, banded[0]);
	}

	/** The SDK's video encoder (package-private) for a camera frame of this size and format. */
	private static Object videoEncoder(int width, int height, AspectRatio ratio, NanostreamVideoSource.VideoEncoding format) {
		Object encoder = ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(StreamingSdkTest.class.getClassLoader(), "net.lanvarel.nanoStream.streamer.VideoEncoder"),
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height), ClassParameter.from(int.class, 500000),
				ClassParameter.from(int.class, 25), ClassParameter.from(int.class, 2), ClassParameter.from(AspectRatio.class, ratio));
		ReflectionHelpers.callInstanceMethod(encoder, "setColorFormat", ClassParameter.from(NanostreamVideoSource.VideoEncoding.class, format));
		ReflectionHelpers.callInstanceMethod(encoder, "setInputResolution", ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
		ReflectionHelpers.callInstanceMethod(encoder, "calculateOutputResolution", ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
		return encoder;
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
