package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that passes key events to a listener before the soft keyboard sees them, so the
 * back key that closes the keyboard can be noticed.
 */
public class EditTextPreIme extends EditText {

	public interface OnKeyPreImeListener {
		/**
		 * @return whether the event has been handled
		 */
		boolean onKeyPreIme(int keyCode, KeyEvent event);
	}

	private OnKeyPreImeListener onKeyPreImeListener;

	public EditTextPreIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
		this.onKeyPreImeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (onKeyPreImeListener != null && onKeyPreImeListener.onKeyPreIme(keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
