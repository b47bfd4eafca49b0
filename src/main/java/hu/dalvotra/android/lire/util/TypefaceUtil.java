/*
 * Lazily creates one shared instance that loads the regular and bold OpenSans typefaces from the
 * app's assets and then hands the same Typeface objects to every caller.
 */
package hu.dalvotra.android.lire.util;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtil {

    public static final String CUSTOM_FONT_REGULAR_NAME = "OpenSans-Regular.ttf";
    public static final String CUSTOM_FONT_BOLD_NAME = "OpenSans-Bold.ttf";

    private static TypefaceUtil instance;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    private TypefaceUtil(Context ctx) {
        initTypeFaces(ctx);
    }

    /**
     * The Context is used only on the first call; later calls return the cached instance and
     * ignore ctx.
     */
    public static TypefaceUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new TypefaceUtil(ctx);
        }
        return instance;
    }

    /**
     * Both faces are created together whenever either one is still null.
     */
    private void initTypeFaces(Context ctx) {
        if (regularTypeface == null || boldTypeface == null) {
            regularTypeface = Typeface.createFromAsset(ctx.getAssets(), CUSTOM_FONT_REGULAR_NAME);
            boldTypeface = Typeface.createFromAsset(ctx.getAssets(), CUSTOM_FONT_BOLD_NAME);
        }
    }

    public Typeface getRegularTypeface() {
        return regularTypeface;
    }

    public Typeface getBoldTypeface() { return boldTypeface; }



}
