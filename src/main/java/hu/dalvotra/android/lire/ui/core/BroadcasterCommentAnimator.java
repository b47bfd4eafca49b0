/*
 * Shows broadcaster comments one at a time in a two-child ViewSwitcher. The hidden child is filled
 * with the next comment, and the switch then plays the configured animations.
 */
package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewSwitcher;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.CommentResponse;
import hu.dalvotra.android.lire.ui.item.BroadcasterCommentItem;

public class BroadcasterCommentAnimator extends ViewSwitcher {

	public BroadcasterCommentAnimator(Context context) {
		super(context);
		init();
	}
	
	public BroadcasterCommentAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setFactory(new ViewFactory() {
			
			@Override
			public View makeView() {
				// The view is not attached here, because ViewSwitcher adds each view it gets from
				// the factory itself.
				return LayoutInflater.from(getContext()).inflate(R.layout.item_broadcaster_comment_root, BroadcasterCommentAnimator.this, false);
			}
		});
	}
	
	public void hideEvery() {
		for (int i = 0; i < getChildCount(); i ++) {
			View child = getChildAt(i);
			// Visible children play the out animation, and children still running the in animation
			// have it cleared; every child then becomes GONE.
			if (getOutAnimation() != null && child.getVisibility() == View.VISIBLE)
				child.startAnimation(getOutAnimation());
			else if (child.getAnimation() == getInAnimation())
				child.clearAnimation();
			
			child.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The inflated layout root must be a BroadcasterCommentItem, or this cast fails.
	 */
	public void showNextFromCommentData(CommentResponse data) {
		((BroadcasterCommentItem) getNextView()).displayFromCommentData(data);
		showNext();
	}
	
}
