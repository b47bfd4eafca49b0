/*
 * Scans QR codes from the back camera with ZBar and sends the decoded text to activate a wall. The
 * camera and scanner are set up in onResume and released in onPause. Each preview frame is scanned
 * until a symbol is found; preview then stops while the request runs. Success finishes the
 * activity, and failure shows an error whose button restarts scanning. An autofocus loop refocuses
 * every second while previewing, and a tap on the preview also restarts scanning after a scan.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.WallUtil;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.CameraPreview;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.util.CameraUtil;

import java.io.IOException;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeReaderFragment extends LireFragment {

    private Camera camera;
    private ImageScanner scanner;

    /**
     * Set after a frame yields a symbol; restartScanning acts only while this is true.
     */
    private boolean barcodeScanned = false;
    /**
     * Guards the autofocus loop: it is cleared by stopPreview, so a pending refocus does nothing
     * once preview is stopped or the camera is released.
     */
    private boolean previewing = true;

    private Handler autoFocusHandler;

    private View baseLayout;

    static {
        // Loads the native iconv library once, when the class is first loaded, before any ZBar
        // scanner is created.
        System.loadLibrary("iconv");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        baseLayout = inflater.inflate(R.layout.fragment_barcode, container, false);

        // setting title
        TextView scanningText = (TextView) baseLayout.findViewById(R.id.fragment_barcode_scanningText);
        scanningText.setTypeface(getBoldTypeface());

        // setting label animation
        blinkTextView(scanningText);

        return baseLayout;
    }

    private void initBarcodeScanner(View layer) {

        // A new handler is made on each resume.
        autoFocusHandler = new Handler();

        // releaseCamera nulls the field on pause, so a fresh camera is opened on every resume.
        if (camera == null) {
            camera = CameraUtil.getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
        }

        scanner = new ImageScanner();
        // ZBar density 3 scans every third row and column, which is faster than scanning every
        // pixel line.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        CameraPreview preview = new CameraPreview(getActivity(), camera, previewCallback, autoFocusCallback);
        FrameLayout previewContainer = (FrameLayout) layer.findViewById(R.id.fragment_barcode_camerapreview);

        previewContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                restartScanning();
            }
        });

        // Clears the preview left from an earlier resume, so the container holds only the preview
        // bound to the current camera.
        previewContainer.removeAllViews();
        previewContainer.addView(preview);
        previewing = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        initBarcodeScanner(baseLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void restartScanning() {
        // Taps while scanning is still live are ignored. After a scan, this reattaches the frame
        // callback, resumes preview and restarts the autofocus loop.
        if (barcodeScanned) {
            barcodeScanned = false;
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            previewing = true;
            camera.autoFocus(autoFocusCallback);
        }
    }

    private void stopPreview() {
        // Cleared first so a queued doAutoFocus run skips the camera.
        previewing = false;
        camera.setPreviewCallback(null);
        camera.stopPreview();
    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] frameBytes, Camera camera) {

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is 8-bit grayscale. ZBar reads only the first width × height bytes, which in
            // the default NV21 preview format is the luminance plane.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(frameBytes);

            int result = scanner.scanImage(barcode);

            // scanImage returns 0 when no symbol was found, so empty frames are skipped and
            // preview continues.
            if (result != 0) {

                // Stopped before the request so no further frames are scanned while the wall
                // activation is in progress.
                stopPreview();

                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {

                    try {
                        // Symbol bytes are decoded as UTF-8; the UnsupportedEncodingException this
                        // can throw is an IOException, caught below.
                        final String qrContent = new String(sym.getDataBytes(), "UTF-8");

                        WallUtil.activateWallQR(qrContent, new RestCallFinishListener() {

                            @Override
                            public void onFinish(Object result) {
                                getActivity().finish();
                            }

                            @Override
                            public void onException(Exception e) {
                                LireDialogFactory.showExceptionDialog(getActivity(), e, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restartScanning();
                                    }
                                });
                            }

                        });

                    } catch (final IOException e) {
                        LireDialogFactory.showExceptionDialog(getActivity(), e, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restartScanning();
                            }
                        });
                    }


                    barcodeScanned = true;
                }
            }
        }
    };

    /**
     * Part of the autofocus loop: each focus result schedules this one second later, and it
     * refocuses only while previewing is true.
     */
    private Runnable doAutoFocus = new Runnable() {
        @Override
        public void run() {
            if (previewing) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private void blinkTextView(TextView txt) {
        if (getActivity() != null) {
            // Animates the text colour from white to the red resource. ArgbEvaluator blends each
            // colour channel, where plain int interpolation would give unrelated colours. It is
            // skipped when the fragment is not attached, because getResources needs an activity.
            ValueAnimator colorAnim = ObjectAnimator.ofInt(txt, "textColor", Color.WHITE, getResources().getColor(R.color.lire_red));
            colorAnim.setDuration(1500);
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.setRepeatCount(ValueAnimator.INFINITE);
            // With REVERSE and INFINITE repeats, the colour goes back and forth every 1500 ms for
            // as long as the view lives.
            colorAnim.setRepeatMode(ValueAnimator.REVERSE);
            colorAnim.start();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Stops preview and clears previewing before release, so pending autofocus runs find
            // previewing false.
            stopPreview();
            camera.release();
            camera = null;
        }
    }
}
