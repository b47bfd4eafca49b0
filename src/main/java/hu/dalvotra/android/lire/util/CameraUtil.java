/*
 * Picks hardware cameras by facing and chooses picture sizes for them using the older
 * android.hardware.Camera API. getCameraResolution opens a camera through getCameraInstance, takes
 * the smallest supported picture size that covers the request, and releases the camera again.
 */
package hu.dalvotra.android.lire.util;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraUtil {

    /**
     * Returns null when no camera could be opened, or when no supported size is at least as large
     * as the request.
     */
    public static Camera.Size getCameraResolution(int cameraFacing, int requestWidth, int requestHeight) {
        Camera camera = getCameraInstance(cameraFacing);
        Camera.Size result;
        if (camera == null) {
            result = null;
        } else {
            result = getPossibleSize(requestWidth, requestHeight, camera);
            camera.release();
        }
        return result;
    }

    public static boolean hasFacing(int cameraFacing) {
        boolean result = false;
        // Scans camera infos by index and stops at the first one whose facing matches.
        for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if(info.facing == cameraFacing) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the smallest supported picture size that is at least the requested size.
     */
    public static Camera.Size getPossibleSize(int requestWidth, int requestHeight, Camera camera) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
        List<Camera.Size> largeEnoughSizes = new ArrayList<>();
        for (Camera.Size entry : sizes) {
            // A size qualifies only if both width and height reach the request, so 1920x1080
            // covers 1280x720, while 1080x1920 does not cover 1280x720.
            if ((entry.width >= requestWidth && entry.height >= requestHeight)) {
                largeEnoughSizes.add(entry);
            }
        }
        Camera.Size result = null;
        for (Camera.Size entry : largeEnoughSizes) {
            if (result == null) {
                result = entry;
            } else {
                int resultArea = result.width * result.height;
                int entryArea = entry.width * entry.height;
                // The smallest area wins, and with <= a later size of equal area replaces an
                // earlier one.
                if (entryArea <= resultArea) {
                    result = entry;
                }
            }
        }
        return result;
    }

    public static Point getPossibleSizeInPoint(int requestWidth, int requestHeight, Camera camera) {
        Camera.Size s = getPossibleSize(requestWidth, requestHeight, camera);
        return new Point(s.width, s.height);
    }

    /**
     * Opens the first camera with the requested facing; if no camera has that facing, it opens
     * camera 0. For example, with back camera 0 and front camera 1, asking for front skips index 0
     * and opens 1.
     */
    public static Camera getCameraInstance(int cameraFacing){
        Camera result = null;
        for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // hasFacing is true on every iteration or false on every one, so this branch opens
            // index 0 only when the facing does not exist at all.
            if (!hasFacing(cameraFacing)) {
                try {
                    result = Camera.open(i);
                } catch (RuntimeException e) {
                    // An open failure, for example a camera in use, is logged and leaves the
                    // result null; the loop still stops.
                    Log.d(CameraUtil.class.getClass().toString(), e.toString());
                }
                break;
            }
            if (info.facing == cameraFacing) {
                try {
                    result = Camera.open(i);
                } catch (RuntimeException e) {
                    Log.d(CameraUtil.class.getClass().toString(), e.toString());
                }
                break;
            }
        }
        return result;
    }
}
