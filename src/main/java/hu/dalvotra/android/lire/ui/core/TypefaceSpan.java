package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a font from the assets, given by file name such as "OpenSans-Bold.ttf". Each
 * font is loaded once and kept for the life of the process.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		Typeface cached = typefaceCache.get(typefaceName);
		if (cached == null) {
			cached = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
			typefaceCache.put(typefaceName, cached);
		}
		typeface = cached;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		apply(p);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
	}
}
