package hu.dalvotra.android.lire.ui.core;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that keeps a TouchableSpan in its pressed colour while the finger stays on it. The
 * click comes on release, and only if the finger did not leave the span.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

	private static LinkTouchMovementMethod instance;

	private TouchableSpan pressedSpan;

	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new LinkTouchMovementMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			pressedSpan = getTouchedSpan(textView, spannable, event);
			if (pressedSpan != null) {
				pressedSpan.setPressed(true);
				// The selection change makes the text view redraw the span in its new colour.
				Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan), spannable.getSpanEnd(pressedSpan));
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (pressedSpan != null && getTouchedSpan(textView, spannable, event) != pressedSpan) {
				pressedSpan.setPressed(false);
				pressedSpan = null;
				Selection.removeSelection(spannable);
			}
		} else {
			if (pressedSpan != null) {
				pressedSpan.setPressed(false);
				if (action == MotionEvent.ACTION_UP) {
					// LinkMovementMethod calls onClick of the span under the finger.
					super.onTouchEvent(textView, spannable, event);
				}
			}
			pressedSpan = null;
			Selection.removeSelection(spannable);
		}
		return true;
	}

	private TouchableSpan getTouchedSpan(TextView textView, Spannable spannable, MotionEvent event) {
		Layout layout = textView.getLayout();
		if (layout == null) {
			return null;
		}
		int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
		int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		TouchableSpan[] spans = spannable.getSpans(offset, offset, TouchableSpan.class);
		return spans.length > 0 ? spans[0] : null;
	}
}
