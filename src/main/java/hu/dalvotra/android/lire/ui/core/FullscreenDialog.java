package hu.dalvotra.android.lire.ui.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

/**
 * A dialog without title that covers the whole screen. The window is dark and half transparent,
 * so the screen behind stays faintly visible around the subclass's layout. Subclasses set their
 * content in onCreate.
 */
public class FullscreenDialog extends Dialog {

	private static final int BACKGROUND_COLOR = 0xCC000000;

	public FullscreenDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		getWindow().setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
	}

}
