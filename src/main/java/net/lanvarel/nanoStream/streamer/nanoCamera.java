package net.lanvarel.nanoStream.streamer;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The internal camera as video source. It opens the back or front camera, shows its preview on the
 * given holder and hands every preview frame, in NV21, to the registered callbacks. The camera is
 * opened by the constructor and held until release().
 */
public class nanoCamera extends NanostreamCameraVideoSource implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "nanoCamera";

    /**
     * Frame rates and preview sizes that every camera of the device supports. They are read once,
     * by loadCameraCapabilities or by the first nanoCamera, and shared by all instances.
     */
    private static List<Integer> sFramerates = null;
    private static Resolution[] sResolutions = null;

    /**
     * The camera a nanoCamera holds open, null while none does.
     */
    private static Camera sOpenCamera = null;

    private nanoStream.VideoSourceType mSourceType;
    private int mWidth, mHeight, mFramerate;
    private SurfaceHolder mPreviewHolder;
    private boolean mUseAutofocus;
    private boolean mUseTorch;
    private int mCameraOrientation = 0;

    private Camera mCamera;
    private boolean mFrontFacing;
    private boolean mPreviewRunning = false;
    private VideoFormat mVideoFormat;

    private final List<VideoFrameCallback> mFrameCallbacks = new CopyOnWriteArrayList<VideoFrameCallback>();
    private final List<FocusCallback> mFocusCallbacks = new CopyOnWriteArrayList<FocusCallback>();

    /**
     * Opens the camera of the given source type with the preview size closest to width x height
     * and the frame rate range closest to framerate. A null previewHolder shows no preview.
     */
    public nanoCamera(nanoStream.VideoSourceType sourceType, int width, int height, int framerate, SurfaceHolder previewHolder, boolean useAutofocus, boolean useTorch) {
        mSourceType = sourceType;
        mWidth = width;
        mHeight = height;
        mFramerate = framerate;
        mPreviewHolder = previewHolder;
        mUseAutofocus = useAutofocus;
        mUseTorch = useTorch;

        // The capabilities have to be read before this camera is opened, since reading them opens
        // every camera in turn.
        if (sResolutions == null) {
            readCapabilities();
        }
        if (mPreviewHolder != null) {
            mPreviewHolder.addCallback(this);
        }
        openCamera();
    }

    private void openCamera() {
        int facing = mSourceType == nanoStream.VideoSourceType.INTERNAL_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        mFrontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        mCamera = Camera.open(cameraId);
        sOpenCamera = mCamera;
        Logging.log(Logging.LogLevel.DEBUG, TAG, "Opened camera " + cameraId + " (" + mSourceType + ")");

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = closestSize(params.getSupportedPreviewSizes(), mWidth, mHeight);
        if (size != null) {
            params.setPreviewSize(size.width, size.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        int[] range = closestFpsRange(params.getSupportedPreviewFpsRange(), mFramerate * 1000);
        if (range != null) {
            params.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        List<String> focusModes = params.getSupportedFocusModes();
        if (mUseAutofocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        if (mUseTorch && hasTorch(params)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        mCamera.setParameters(params);

        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        float framerate = range != null ? range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000f : mFramerate;
        mVideoFormat = new VideoFormat(VideoEncoding.VIDEO_ENCODING_RAW_NV21, previewSize.width, previewSize.height, framerate);
        Logging.log(Logging.LogLevel.DEBUG, TAG, "Camera format: " + mVideoFormat);

        mCamera.setDisplayOrientation(mCameraOrientation);
        mCamera.setPreviewCallback(this);
        if (mPreviewHolder != null && mPreviewHolder.getSurface() != null && mPreviewHolder.getSurface().isValid()) {
            setPreviewDisplay(mPreviewHolder);
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            sOpenCamera = null;
        }
        mPreviewRunning = false;
    }

    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Logging.log(Logging.LogLevel.ERROR, TAG, "Could not set the preview display", e);
        }
    }

    /**
     * Starts the preview, and with it the frames. Calling it while the preview runs does nothing.
     */
    @Override
    public void startVideoSource() {
        if (mCamera != null && !mPreviewRunning) {
            mCamera.startPreview();
            mPreviewRunning = true;
        }
    }

    @Override
    public void stopVideoSource() {
        if (mCamera != null && mPreviewRunning) {
            mCamera.stopPreview();
            mPreviewRunning = false;
        }
    }

    @Override
    public void release() {
        if (mPreviewHolder != null) {
            mPreviewHolder.removeCallback(this);
        }
        closeCamera();
        mFrameCallbacks.clear();
        mFocusCallbacks.clear();
    }

    @Override
    public List<Integer> getSupportedFramerates() {
        return sFramerates != null ? sFramerates : new ArrayList<Integer>();
    }

    @Override
    public Resolution[] getSupportedResolutions() {
        return sResolutions != null ? sResolutions : new Resolution[0];
    }

    @Override
    public VideoFormat getVideoFormat() {
        return mVideoFormat;
    }

    @Override
    public void addVideoFrameCallback(VideoFrameCallback frameCallback) {
        if (frameCallback != null && !mFrameCallbacks.contains(frameCallback)) {
            mFrameCallbacks.add(frameCallback);
        }
    }

    @Override
    public void removeVideoFrameCallback(VideoFrameCallback frameCallback) {
        mFrameCallbacks.remove(frameCallback);
    }

    /**
     * Each callback gets the frame wrapped in its own buffer, backed by the camera's array. The
     * camera gives preview frames no timestamp.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        for (VideoFrameCallback callback : mFrameCallbacks) {
            callback.onVideoFrame(ByteBuffer.wrap(data), data.length, NO_TIME);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            setPreviewDisplay(null);
        }
    }

    //Torch functions
    @Override
    public void enableTorch(boolean enable) {
        // Kept, so a camera opened by rotateCamera gets the same torch state.
        mUseTorch = enable;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (hasTorch(params)) {
            params.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
        }
    }

    @Override
    public boolean isTorchEnabled() {
        return mCamera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
    }

    private static boolean hasTorch(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    //Zoom functions
    @Override
    public boolean isZoomSupported() {
        return mCamera != null && mCamera.getParameters().isZoomSupported();
    }

    @Override
    public List<Integer> getZoomRatios() {
        if (!isZoomSupported()) {
            return super.getZoomRatios();
        }
        return mCamera.getParameters().getZoomRatios();
    }

    @Override
    public int getMaxZoomFactor() {
        return isZoomSupported() ? mCamera.getParameters().getMaxZoom() : 0;
    }

    @Override
    public int getZoom() {
        return isZoomSupported() ? mCamera.getParameters().getZoom() : 0;
    }

    /**
     * The zoom is an index into getZoomRatios(). Values outside 0 to getMaxZoomFactor() are
     * brought into that range, and the zoom actually set is returned.
     */
    @Override
    public int setZoom(int zoom) {
        if (!isZoomSupported()) {
            return 0;
        }
        Camera.Parameters params = mCamera.getParameters();
        zoom = Math.max(0, Math.min(zoom, params.getMaxZoom()));
        params.setZoom(zoom);
        mCamera.setParameters(params);
        return zoom;
    }

    //Focus functions
    @Override
    public int getMaxNumberOfFocusAreas() {
        return mCamera != null ? mCamera.getParameters().getMaxNumFocusAreas() : 0;
    }

    /**
     * Focuses once on the touched area, then returns to continuous focus if autofocus is on.
     */
    @Override
    public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
        focusOn(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight, weight, false);
    }

    /**
     * Focuses on the touched area and keeps focus and exposure there.
     */
    @Override
    public void setFocusLockArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
        focusOn(focusWidth, focusHeight, areaMultiple, x, y, previewWidth, previewHeight, weight, true);
    }

    private void focusOn(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight, final boolean lock) {
        if (mCamera == null || previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (params.getMaxNumFocusAreas() <= 0) {
            return;
        }
        final Rect area = toCameraArea(x, y, focusWidth * areaMultiple, focusHeight * areaMultiple, previewWidth, previewHeight);

        mCamera.cancelAutoFocus();
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(area, 1000));
        params.setFocusAreas(focusAreas);
        if (params.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
            meteringAreas.add(new Camera.Area(area, weight));
            params.setMeteringAreas(meteringAreas);
        }
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        if (params.isAutoExposureLockSupported()) {
            params.setAutoExposureLock(false);
        }
        mCamera.setParameters(params);

        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (camera != mCamera) {
                    return;
                }
                Camera.Parameters params = camera.getParameters();
                if (lock) {
                    if (params.isAutoExposureLockSupported()) {
                        params.setAutoExposureLock(true);
                        camera.setParameters(params);
                    }
                } else if (mUseAutofocus && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    // Continuous focus goes on with the focus area just set.
                    camera.cancelAutoFocus();
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    camera.setParameters(params);
                }
                for (FocusCallback callback : mFocusCallbacks) {
                    if (success) {
                        callback.onSuccess(area, lock);
                    } else {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Maps a rectangle around the touch point from preview pixels to camera coordinates (-1000 to
     * 1000), undoing the display rotation and, for the front camera, the mirroring.
     */
    private Rect toCameraArea(int x, int y, float areaWidth, float areaHeight, int previewWidth, int previewHeight) {
        Matrix matrix = new Matrix();
        matrix.setScale(mFrontFacing ? -1 : 1, 1);
        matrix.postRotate(mCameraOrientation);
        matrix.postScale(previewWidth / 2000f, previewHeight / 2000f);
        matrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        RectF rect = new RectF(x - areaWidth / 2, y - areaHeight / 2, x + areaWidth / 2, y + areaHeight / 2);
        inverse.mapRect(rect);
        return new Rect(clamp(Math.round(rect.left)), clamp(Math.round(rect.top)), clamp(Math.round(rect.right)), clamp(Math.round(rect.bottom)));
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void addFocusCallback(FocusCallback focusCallback) {
        if (focusCallback != null && !mFocusCallbacks.contains(focusCallback)) {
            mFocusCallbacks.add(focusCallback);
        }
    }

    public void removeFocusCallback(FocusCallback focusCallback) {
        mFocusCallbacks.remove(focusCallback);
    }

    //Orientation and camera switching
    /**
     * Rotates the preview by degree. The value is kept for a camera opened later by rotateCamera.
     */
    @Override
    public void setCameraOrientation(int degree) {
        mCameraOrientation = degree;
        if (mCamera != null) {
            mCamera.setDisplayOrientation(degree);
        }
    }

    /**
     * Switching while streaming needs a second camera that delivers the current frame size, so
     * the encoder input stays the same.
     */
    public boolean isOnTheFlyCameraSwitchingAllowed() {
        if (!VideoEncoder.ALLOW_CAMSWITCH_ONTHEFLY || Camera.getNumberOfCameras() < 2 || mVideoFormat == null || sResolutions == null) {
            return false;
        }
        return containsResolution(sResolutions, mVideoFormat.getWidth(), mVideoFormat.getHeight());
    }

    /**
     * Switches between back and front camera. The new camera asks for the current frame size; the
     * frame callbacks stay registered, and the preview runs again if it ran before.
     */
    public void rotateCamera() {
        boolean wasRunning = mPreviewRunning;
        closeCamera();
        mSourceType = mSourceType == nanoStream.VideoSourceType.INTERNAL_FRONT ? nanoStream.VideoSourceType.INTERNAL_BACK : nanoStream.VideoSourceType.INTERNAL_FRONT;
        if (mVideoFormat != null) {
            mWidth = mVideoFormat.getWidth();
            mHeight = mVideoFormat.getHeight();
        }
        openCamera();
        if (wasRunning) {
            startVideoSource();
        }
    }

    //Capabilities
    /**
     * Loads the frame rates and preview sizes stored under fpsID and resolutionID. When either is
     * missing, every camera is read again and the result is stored under those keys. Frame rates
     * are stored as "15,30", sizes as "640x480,1280x720".
     */
    public static void loadCameraCapabilities(final SharedPreferences storage, final String fpsID, final String resolutionID) throws CameraAlreadyInUseException {
        if (sOpenCamera != null) {
            throw new CameraAlreadyInUseException("Camera capabilities cannot be loaded while the camera is in use.");
        }
        String storedFramerates = storage.getString(fpsID, null);
        String storedResolutions = storage.getString(resolutionID, null);
        if (storedFramerates != null && storedResolutions != null) {
            List<Integer> framerates = new ArrayList<Integer>();
            for (String rate : storedFramerates.split(",")) {
                if (!rate.isEmpty()) {
                    framerates.add(Integer.parseInt(rate));
                }
            }
            List<Resolution> resolutions = new ArrayList<Resolution>();
            for (String resolution : storedResolutions.split(",")) {
                if (!resolution.isEmpty()) {
                    String[] wh = resolution.split("x");
                    resolutions.add(new Resolution(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
                }
            }
            sFramerates = framerates;
            sResolutions = resolutions.toArray(new Resolution[0]);
        } else {
            readCapabilities();
            StringBuilder framerates = new StringBuilder();
            for (Integer rate : sFramerates) {
                framerates.append(framerates.length() > 0 ? "," : "").append(rate);
            }
            StringBuilder resolutions = new StringBuilder();
            for (Resolution resolution : sResolutions) {
                resolutions.append(resolutions.length() > 0 ? "," : "").append(resolution.toString());
            }
            storage.edit().putString(fpsID, framerates.toString()).putString(resolutionID, resolutions.toString()).apply();
        }
    }

    /**
     * Opens every camera in turn and keeps the frame rates and preview sizes all of them support.
     * A camera that cannot be opened is left out.
     */
    private static void readCapabilities() {
        List<Integer> framerates = null;
        List<Resolution> resolutions = null;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera camera;
            try {
                camera = Camera.open(i);
            } catch (RuntimeException e) {
                Logging.log(Logging.LogLevel.ERROR, TAG, "Could not open camera " + i, e);
                continue;
            }
            try {
                Camera.Parameters params = camera.getParameters();
                List<Integer> cameraFramerates = new ArrayList<Integer>();
                List<int[]> ranges = params.getSupportedPreviewFpsRange();
                if (ranges != null) {
                    for (int[] range : ranges) {
                        int rate = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000;
                        if (!cameraFramerates.contains(rate)) {
                            cameraFramerates.add(rate);
                        }
                    }
                }
                List<Resolution> cameraResolutions = new ArrayList<Resolution>();
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                if (sizes != null) {
                    for (Camera.Size size : sizes) {
                        cameraResolutions.add(new Resolution(size.width, size.height));
                    }
                }

                if (framerates == null) {
                    framerates = cameraFramerates;
                    resolutions = cameraResolutions;
                } else {
                    framerates.retainAll(cameraFramerates);
                    List<Resolution> common = new ArrayList<Resolution>();
                    for (Resolution resolution : resolutions) {
                        if (containsResolution(cameraResolutions.toArray(new Resolution[0]), resolution.w, resolution.h)) {
                            common.add(resolution);
                        }
                    }
                    resolutions = common;
                }
            } finally {
                camera.release();
            }
        }
        sFramerates = framerates != null ? framerates : new ArrayList<Integer>();
        sResolutions = resolutions != null ? resolutions.toArray(new Resolution[0]) : new Resolution[0];
    }

    private static boolean containsResolution(Resolution[] resolutions, int width, int height) {
        for (Resolution resolution : resolutions) {
            if (resolution.w == width && resolution.h == height) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exact match wins; otherwise the size whose pixel count is nearest to width x height.
     */
    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        if (sizes == null) {
            return null;
        }
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                return size;
            }
            if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Prefers the narrowest range that contains the wanted rate; without one, the range whose
     * maximum is nearest to it. Rates are in frames per 1000 seconds, as the camera gives them.
     */
    private static int[] closestFpsRange(List<int[]> ranges, int fps) {
        int[] best = null;
        if (ranges == null) {
            return null;
        }
        for (int[] range : ranges) {
            if (best == null || isBetterFpsRange(range, best, fps)) {
                best = range;
            }
        }
        return best;
    }

    private static boolean isBetterFpsRange(int[] range, int[] best, int fps) {
        int min = Camera.Parameters.PREVIEW_FPS_MIN_INDEX, max = Camera.Parameters.PREVIEW_FPS_MAX_INDEX;
        boolean rangeHolds = range[min] <= fps && fps <= range[max];
        boolean bestHolds = best[min] <= fps && fps <= best[max];
        if (rangeHolds != bestHolds) {
            return rangeHolds;
        }
        if (rangeHolds) {
            return range[max] - range[min] < best[max] - best[min];
        }
        return Math.abs(range[max] - fps) < Math.abs(best[max] - fps);
    }
}
