/*
 * A camera preview surface that keeps the camera's aspect ratio while covering the box it is
 * given, with the overflow cropped evenly on both sides. onMeasure widens the surface for
 * landscape or square resolutions, or heightens it for portrait ones. It also records a centering
 * offset, which layout then subtracts from the bounds.
 */
package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.graphics.Point;
import android.view.SurfaceView;
import android.view.View;

public class SquarePreview extends SurfaceView {

    private Point mPreviewSize;
    private int yoffset;
    private int xoffset;

    public SquarePreview(Context context, Point cameraResolution) {
        super(context);
        this.mPreviewSize = cameraResolution;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int newWidth = width;
        int newHeight = height;

        // With a 1920x1080 camera in a 1000x1000 box, the ratio is 1.777…, newWidth is 1777 and
        // xoffset is (1777-1000)/2 = 388, so layout shifts the surface 388 px left.
        if (mPreviewSize.y <= mPreviewSize.x) {
            float ratio = mPreviewSize.x / (float) mPreviewSize.y;
            newWidth = (int) (ratio * height);
            xoffset = (newWidth - newHeight) / 2;
        } else {
            float ratio = mPreviewSize.y / (float) mPreviewSize.x;
            newHeight = (int) (ratio * width);
            yoffset = (newHeight - newWidth) / 2;
        }
        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The shift moves the enlarged surface so its middle lines up with the middle of the given
        // box.
        super.layout(l - xoffset, t - yoffset, r - xoffset, b - yoffset);
    }

}
