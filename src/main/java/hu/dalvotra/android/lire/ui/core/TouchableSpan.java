package hu.dalvotra.android.lire.ui.core;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span without underline that shows pressedColor while a finger is on it and
 * normalColor otherwise. LinkTouchMovementMethod sets the pressed state.
 */
public abstract class TouchableSpan extends ClickableSpan {

	private final int normalColor;
	private final int pressedColor;
	private boolean pressed;

	public TouchableSpan(int normalColor, int pressedColor) {
		this.normalColor = normalColor;
		this.pressedColor = pressedColor;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(pressed ? pressedColor : normalColor);
		ds.setUnderlineText(false);
	}
}
