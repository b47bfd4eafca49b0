/*
 * Camera-specific controls layered on the video source, each with a do-nothing default: flags
 * report unsupported or off, counts and setZoom return 0, and the other setters return without
 * effect, so subclasses override only what their camera supports.
 */
package net.lanvarel.nanoStream.streamer;

import java.util.Arrays;
import java.util.List;

public abstract class NanostreamCameraVideoSource extends NanostreamVideoSource {

    public void enableTorch(boolean enable) {
    }

    public boolean isTorchEnabled() {
        return false;
    }

    public int getNumberOfCameras() {
        return 0;
    }

    //Zoom functions
    public boolean isZoomSupported() {
        return false;
    }

    public List<Integer> getZoomRatios() {
        // The default list holds a single 0 entry rather than being empty; Arrays.asList gives a
        // fixed-size list, so callers cannot add to it.
        return Arrays.asList(0);
    }

    public int getMaxZoomFactor() {
        return 0;
    }

    public int getZoom() {
        return 0;
    }

    public int setZoom(int zoomPercent) {
        return 0;
    }


    //Focus functions
    public boolean isFocusSupported() {
        return false;
    }

    public int getMaxNumberOfFocusAreas() {
        return 0;
    }

    public void setFocusArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
    }

    public void setFocusLockArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, int weight) {
    }

    public void setDisplayOrientation(int degree) {
    }

    public void setCameraOrientation(int degree) {
    }
}
