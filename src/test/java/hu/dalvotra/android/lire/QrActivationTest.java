package hu.dalvotra.android.lire;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import hu.dalvotra.android.lire.ui.activity.GoProActivity;
import hu.dalvotra.android.lire.ui.activity.GoProQRReaderActivity;
import hu.dalvotra.android.lire.ui.core.CameraPreview;

public class QrActivationTest extends AppTest {
	@Test
	public void explore() throws Exception {
		login("100001");
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		GoProActivity gopro = start(GoProActivity.class, new Intent(RuntimeEnvironment.getApplication(), GoProActivity.class));
		gopro.findViewById(R.id.qr_button).performClick();
		Intent next = shadowOf(gopro).getNextStartedActivity();
		System.out.println("next " + next);
		GoProQRReaderActivity reader = start(GoProQRReaderActivity.class, next);
		CameraPreview preview = (CameraPreview) ((ViewGroup) reader.findViewById(R.id.fragment_barcode_camerapreview)).getChildAt(0);
		Camera camera = ReflectionHelpers.getField(preview, "camera");
		((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		System.out.println("previewing " + shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		System.out.println("size " + size.width + "x" + size.height);
		String url = server.getBaseUrl() + "wall/activate/42";
		BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x < m.getWidth() && y < m.getHeight() && m.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		waitFor(() -> reader.isFinishing());
		System.out.println("finished");
	}
}
