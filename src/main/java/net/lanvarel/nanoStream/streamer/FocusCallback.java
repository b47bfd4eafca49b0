package net.lanvarel.nanoStream.streamer;

import android.graphics.Rect;

/**
 * Informed when the camera has finished focusing on a requested area. The area is in camera
 * coordinates, -1000 to 1000 on both axes.
 */
public interface FocusCallback {
    void onSuccess(Rect focusArea, boolean focusLocked);

    void onFailure();
}
