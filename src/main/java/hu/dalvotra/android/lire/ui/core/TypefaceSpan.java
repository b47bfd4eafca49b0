package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Draws its text in one of the app's fonts, given by its asset file name: TypefaceUtil's bold one
 * for "OpenSans-Bold.ttf", else its regular one.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		TypefaceUtil fonts = TypefaceUtil.getInstance(context.getApplicationContext());
		typeface = TypefaceUtil.CUSTOM_FONT_BOLD_NAME.equals(typefaceName) ? fonts.getBoldTypeface() : fonts.getRegularTypeface();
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
