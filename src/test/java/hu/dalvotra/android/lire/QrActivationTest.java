/*
 * Drives QR scanning end to end under Robolectric. After a back camera is provided and a user is
 * logged in, an activity hosting the barcode camera preview is started. showPreview fires a
 * surface change so the preview starts, then pulls out its camera. frameWithQrCode builds a frame
 * that the shadow camera hands to the preview callback. A code holding a URL on the test server
 * makes the host finish; one without a URL stops the preview until the preview view is tapped.
 * giveBackCamera must come before the activity starts, and showPreview before any frame.
 */
package hu.dalvotra.android.lire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import hu.dalvotra.android.lire.ui.activity.GoProActivity;
import hu.dalvotra.android.lire.ui.activity.GoProQRReaderActivity;
import hu.dalvotra.android.lire.ui.activity.WallActivity;
import hu.dalvotra.android.lire.ui.core.CameraPreview;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Job 21: a QR code in the camera's preview frame is decoded and its URL fetched with the session.
 */
public class QrActivationTest extends AppTest {

	@Test
	public void scannedCodeActivatesAndClosesTheReader() throws Exception {
		giveBackCamera();
		login("100001");
		GoProActivity gopro = start(GoProActivity.class, new Intent(RuntimeEnvironment.getApplication(), GoProActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// assertSame checks that both views use the very Typeface objects cached by the shared
		// TypefaceUtil instance, not equal copies.
		TypefaceUtil fonts = TypefaceUtil.getInstance(gopro);
		assertSame(fonts.getBoldTypeface(), ((TextView) gopro.findViewById(R.id.promo_title)).getTypeface());
		assertSame(fonts.getRegularTypeface(), ((TextView) gopro.findViewById(R.id.promo_text)).getTypeface());

		gopro.findViewById(R.id.qr_button).performClick();
		// Robolectric only records the intent that the click starts, so the reader is started here
		// from that recorded intent.
		GoProQRReaderActivity reader = start(GoProQRReaderActivity.class, shadowOf(gopro).getNextStartedActivity());
		Camera camera = showPreview(reader);
		shadowOf(camera).invokePreviewCallback(frameWithQrCode(camera, server.getBaseUrl() + "wall/activate/42"));
		waitFor(reader::isFinishing);
	}

	/**
	 * A code that holds no URL stops the scanning; a tap on the preview scans again, and the next
	 * code is fetched.
	 */
	@Test
	public void codeWithoutUrlStopsScanningUntilTapped() throws Exception {
		giveBackCamera();
		login("100002");
		WallActivity wall = start(WallActivity.class, new Intent(RuntimeEnvironment.getApplication(), WallActivity.class));
		Camera camera = showPreview(wall);

		shadowOf(camera).invokePreviewCallback(frameWithQrCode(camera, "not a link"));
		settle();
		// The URL-less code leaves the preview stopped while the activity stays open.
		assertFalse(shadowOf(camera).isPreviewing());
		assertFalse(wall.isFinishing());

		wall.findViewById(R.id.fragment_barcode_camerapreview).performClick();
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(frameWithQrCode(camera, server.getBaseUrl() + "wall/activate/7"));
		waitFor(wall::isFinishing);
	}

	/** The host makes the preview's surface, which starts the preview; returns the preview's camera. */
	private static Camera showPreview(Activity activity) throws Exception {
		CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.fragment_barcode_camerapreview)).getChildAt(0);
		((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		settle();
		// The preview's camera sits in a private field named camera, read by reflection.
		Camera camera = ReflectionHelpers.getField(preview, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		return camera;
	}

	/** An NV21 preview frame whose luminance shows a QR code of the text, made with ZXing. */
	private static byte[] frameWithQrCode(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square as tall as the frame. For a 640x480 preview size, the frame holds
		// 460800 bytes, the code fills columns 0 to 479, and columns 480 to 639 stay white.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luminance plane is written: black (0) for set modules and white (255)
				// elsewhere. The trailing chroma half stays zero.
				frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
