/*
 * Builds marker bitmaps and caches them. Each getter decodes its drawable on the first call,
 * scales it and stores it in a static field, so later calls and every POI reuse the same Bitmap.
 * Scaling multiplies the drawable's intrinsic size by SCALE and by the system display density.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import hu.dalvotra.android.lire.R;

public class MarkerIconUtil {

    /**
     * Read once when the class loads, from the system display metrics rather than from any passed
     * context.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Factor applied to the intrinsic size before the density factor.
     */
    private static final float SCALE = 0.2f;

    /**
     * Each field stays null until its getter first runs. Because they are static, the bitmaps stay
     * reachable for as long as the class is loaded.
     */
    private static Bitmap STREAM_ICON;
    private static Bitmap STREAM_ICON_SELECTED;
    private static Bitmap STREAM_OBFUSCATED_ICON;
    private static Bitmap STREAM_OBFUSCATED_ICON_SELECTED;
    private static Bitmap EVENT_ICON;
    private static Bitmap EVENT_ICON_SELECTED;
    private static Bitmap REQUEST_ICON;
    private static Bitmap REQUEST_ICON_SELECTED;

    /**
     * The context is used only on the first call, when the cache is empty. Later calls return the
     * stored bitmap whatever context is passed.
     */
    public static Bitmap getStreamMarkerIcon(Context context) {
        if (STREAM_ICON == null) {
            STREAM_ICON = getIconByResId(context, R.drawable.map_stream_pin_off);
        }
        return STREAM_ICON;
    }

    public static Bitmap getStreamMarkerSelectedIcon(Context context) {
        if (STREAM_ICON_SELECTED == null) {
            STREAM_ICON_SELECTED = getIconByResId(context, R.drawable.map_stream_pin_on);
        }
        return STREAM_ICON_SELECTED;
    }

    public static Bitmap getStreamObfuscatedMarkerIcon(Context context) {
        if (STREAM_OBFUSCATED_ICON == null) {
            STREAM_OBFUSCATED_ICON = getIconByResId(context, R.drawable.map_stream_obfuscated_pin_off);
        }
        return STREAM_OBFUSCATED_ICON;
    }

    public static Bitmap getStreamObfuscatedMarkerSelectedIcon(Context context) {
        if (STREAM_OBFUSCATED_ICON_SELECTED == null) {
            STREAM_OBFUSCATED_ICON_SELECTED = getIconByResId(context, R.drawable.map_stream_obfuscated_pin_on);
        }
        return STREAM_OBFUSCATED_ICON_SELECTED;
    }

    public static Bitmap getEventMarkerIcon(Context context) {
        if (EVENT_ICON == null) {
            EVENT_ICON = getIconByResId(context, R.drawable.map_event_pin_off);
        }
        return EVENT_ICON;
    }

    public static Bitmap getEventMarkerSelectedIcon(Context context) {
        if (EVENT_ICON_SELECTED == null) {
            EVENT_ICON_SELECTED = getIconByResId(context, R.drawable.map_event_pin_on);
        }
        return EVENT_ICON_SELECTED;
    }

    public static Bitmap getRequestMarkerIcon(Context context) {
        if (REQUEST_ICON == null) {
            REQUEST_ICON = getIconByResId(context, R.drawable.map_streamrequest_pin_off);
        }
        return REQUEST_ICON;
    }

    public static Bitmap getRequestMarkerSelectedIcon(Context context) {
        if (REQUEST_ICON_SELECTED == null) {
            REQUEST_ICON_SELECTED = getIconByResId(context, R.drawable.map_streamrequest_pin_on);
        }
        return REQUEST_ICON_SELECTED;
    }


    /**
     * The resource is loaded twice: decodeResource supplies the pixels, and the Drawable supplies
     * only the intrinsic dimensions used for the target size.
     */
    private static Bitmap getIconByResId(Context context, int icon_resId) {
        Bitmap iconOriginal = BitmapFactory.decodeResource(context.getResources(), icon_resId);
        Drawable iconDrawable = context.getResources().getDrawable(icon_resId);

        int originalWidth = iconDrawable.getIntrinsicWidth();
        int originalHeight = iconDrawable.getIntrinsicHeight();

        // Example: an intrinsic width of 200 at density 2.0 gives round(200 * 0.2 * 2.0) = 80
        // pixels. The height is computed the same way, so the aspect ratio is kept up to rounding.
        int scaledWidth = Math.round(originalWidth * SCALE * DENSITY);
        int scaledHeight = Math.round(originalHeight * SCALE * DENSITY);

        return Bitmap.createScaledBitmap(iconOriginal, scaledWidth, scaledHeight, true);
    }

}
