/*
 * Draws a pill-shaped on/off switch on top of CheckBox's checked state and slides its round knob
 * with a short animation. onMeasure rebuilds the knob, the two round track ends and the label
 * offsets from the measured size. onDraw paints the track left of the knob's centre in the on
 * colour and the part right of it in the off colour, with each label moving along beside the knob.
 * Taps and flings pass through a GestureDetector to setSelected, which animates the knob, flips
 * the checked state and tells OnSwitchedListener when the animation ends;
 * OnUserChangedCheckedStateListener hears only touch-driven changes.
 */
package hu.dalvotra.android.lire.ui.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import hu.dalvotra.android.lire.R;

public class LireSwitch extends CheckBox implements ValueAnimator.AnimatorUpdateListener, GestureDetector.OnGestureListener {
    /**
     * Shared by the track, the knob fill and the labels; onDraw sets its colour before each use,
     * and its text size is the one initTexts measures the labels with.
     */
    private Paint paint = new Paint();
    /**
     * Outlines the knob with a hairline (stroke width 0); onDraw picks its colour on every frame
     * from where the knob sits.
     */
    private Paint strokePaint = new Paint(paint);
    private int buttonBorderColor, buttonColor;
	/**
	 * The text offsets are horizontal distances from the knob's edges and the Y values are text
	 * baselines, all in pixels and computed by initTexts.
	 */
	private int onColor, offColor, onTextColor, offTextColor, disableColor, viewHeight, viewWidth, onTextY, offTextY, onTextOffset, offTextOffset;
	private String onText = "", offText = "";
	private float textSize;
	private ValueAnimator valueAnimator;
	/**
	 * buttonPos is the moving knob, always viewHeight wide and tall; leftOval and rightOval are
	 * the fixed round ends of the track.
	 */
	private RectF buttonPos, leftOval, rightOval;
	private OnSwitchedListener switchedListener;
	private OnUserChangedCheckedStateListener userChangedCheckedStateListener;
	private GestureDetector guestureDetector;
	private Typeface textTypeface;

	//Called when user touches the switch button ONLY
	public interface OnUserChangedCheckedStateListener {
		public void onUserChangedCheckedState(boolean checkedState);
	}
	
	//Called when the animation has ended ONLY
    public interface OnSwitchedListener {
		public void onSwitched();
	}

    /**
     * Call this when you need a special response when the user touches the switch button
     */
    public void setOnUserChangedCheckedStateListener(OnUserChangedCheckedStateListener userCheckChangeListener){
    	this.userChangedCheckedStateListener = userCheckChangeListener;
	}

	/**
	 * Call this when you change the checked state via setSelected or you need a response when the end of
	 * the animation is reached
	 */
    public void setOnSwitchedListener(OnSwitchedListener listener){
		this.switchedListener = listener;
	}
	
    public LireSwitch(Context context) {
        super(context);
        init(null);
    }

    public LireSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LireSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    
    private void parseAttributes(AttributeSet attrs){
		onColor = getResources().getColor(R.color.lire_red);
		offColor = getResources().getColor(R.color.lire_blue);
		buttonColor = Color.WHITE;
		
		// This sets only the starting border colour; onDraw recolours the border on every frame.
		if(!isChecked()){
			buttonBorderColor = offColor;
		}
		else {
			buttonBorderColor = onColor;
		}
		
		onTextColor = Color.WHITE;
		offTextColor = Color.WHITE;
		disableColor = getResources().getColor(R.color.lire_disable);

		onText = "on";
		offText = "off";
		
		// 13 scaled pixels converted to pixels, for example 26 px at a scaledDensity of 2;
		// lswTextSize overrides it.
		textSize = 13 * getResources().getDisplayMetrics().scaledDensity;
		
    	if(attrs != null){
    		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LireSwitch); 
    		final int n = a.getIndexCount();
    		for (int i = 0; i < n; ++i) {
    			int attr = a.getIndex(i);
    			switch(attr){
    				case R.styleable.LireSwitch_lswOnText:onText = a.getString(attr);break;
    				case R.styleable.LireSwitch_lswOffText:offText = a.getString(attr);break;
    				// Colour attributes are read as strings and go through Color.parseColor, so
    				// they must be in a form it accepts, such as "#RRGGBB"; anything else throws
    				// IllegalArgumentException.
    				case R.styleable.LireSwitch_lswOnBackColor:onColor = Color.parseColor(a.getString(attr));break;
    				case R.styleable.LireSwitch_lswOffBackColor:offColor = Color.parseColor(a.getString(attr));break;
    				case R.styleable.LireSwitch_lswCurrentBackColor:buttonColor = Color.parseColor(a.getString(attr));break;
    				case R.styleable.LireSwitch_lswOnTextColor:onTextColor = Color.parseColor(a.getString(attr));break;
    				case R.styleable.LireSwitch_lswOffTextColor:offTextColor = Color.parseColor(a.getString(attr));break;
    				case R.styleable.LireSwitch_lswTextSize:textSize = a.getDimension(attr, textSize);break;
    				case R.styleable.LireSwitch_lswDisableColor:disableColor = Color.parseColor(a.getString(attr));break;
    			}
    		}
    		a.recycle();
    	}
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		// Geometry is rebuilt on every measure from the measured sizes, so the knob snaps to the
		// end that matches the current checked state.
		initUI();
	}

	private void initUI(){
		initSwitchButton();
		initTexts();
	}
	
	private void init(AttributeSet attrs){
    	parseAttributes(attrs);
    	initPainters();
		setTouchListening();
	}

	private void initPainters(){
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(0);
		strokePaint.setColor(buttonBorderColor);
		strokePaint.setAntiAlias(true);
	}

	private void initSwitchButton(){
		// For a 200 by 80 view the knob spans 0 to 80 when unchecked and 120 to 200 when checked,
		// and its equal width and height make it a circle.
		if(!isChecked()){
			buttonPos = new RectF(0, 0, viewHeight, viewHeight);
		}
		else {
			buttonPos = new RectF(viewWidth - viewHeight, 0, viewWidth, viewHeight);
		}

		leftOval = new RectF(0, 0, viewHeight, viewHeight);
		rightOval = new RectF(viewWidth - viewHeight, 0, viewWidth, viewHeight);
	}

	private void setTouchListening(){
		guestureDetector = new GestureDetector(getContext(), this);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// A true result keeps the event from reaching CheckBox's own touch handling;
				// onDown always returns true, so every gesture starts here.
				return guestureDetector.onTouchEvent(ev);
			}
		});
	}
	
	private void initTexts(){
		Rect onTextBounds = new Rect();
		Rect offTextBounds = new Rect();
		paint.getTextBounds(onText, 0, onText.length(), onTextBounds);
		paint.getTextBounds(offText, 0, offText.length(), offTextBounds);
		
		float onTextWidth = onTextBounds.width();
		float offTextWidth = offTextBounds.width();
		
		// Labels are centred in the space beside the knob, taken as the view width minus 1.25 knob
		// widths. For a 200 by 80 view this is 200 - 100 = 100. An on label 30 px wide gets
		// onTextOffset (100 - 30) / 2 + 30 = 65, and an off label 40 px wide gets offTextOffset
		// 30.
		float textPlaceWidth = (viewWidth - (buttonPos.width() * 1.25f));
		// The label width is added here because the on label is drawn leftward from the knob's
		// left edge, while the off label starts at the knob's right edge.
		onTextOffset = (int) (((textPlaceWidth - onTextWidth) / 2) + onTextWidth);
		offTextOffset = (int) ((textPlaceWidth - offTextWidth) / 2);
		
		// Puts each baseline half the text height below the vertical centre, for example (80 + 20)
		// / 2 = 50 for text 20 px tall.
		onTextY = (viewHeight + onTextBounds.height()) / 2;
		offTextY = (viewHeight + offTextBounds.height()) / 2;
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		c.save();
		if(isEnabled()){
			paint.setColor(offColor);
		}
		else {
			paint.setColor(disableColor);
		}
		// The off colour fills everything right of the knob's centre and the on colour everything
		// left of it, so the on part grows as the knob moves right.
		c.drawOval(rightOval, paint);
		c.drawRect(buttonPos.centerX(), 0, rightOval.centerX(), viewHeight, paint);
		
		if(isEnabled()){
			paint.setColor(onColor);
		}
		else {
			paint.setColor(disableColor);
		}
		c.drawRect(leftOval.centerX(), 0, buttonPos.centerX(), viewHeight, paint);
		c.drawOval(leftOval, paint);
		
		if(isEnabled()){
			// The border follows the knob's position rather than isChecked, so its colour flips
			// halfway through the animation.
			if(buttonPos.left < viewWidth / 2f){
				strokePaint.setColor(offColor);
			}
			else {
				strokePaint.setColor(onColor);
			}
		}
		else {
			strokePaint.setColor(disableColor);
		}
		
		paint.setColor(buttonColor);
		c.drawOval(buttonPos, paint);
		c.drawOval(buttonPos, strokePaint);

		// The typeface reaches paint only here, and setTextTypeface neither lays out nor redraws,
		// so the label offsets keep the widths measured with the earlier typeface until the next
		// measure.
		if(textTypeface != null){
			paint.setTypeface(textTypeface);
		}
		paint.setColor(onTextColor);
		// Both labels are placed from the knob's edges, so they slide with it; in the 200 px
		// example the on label starts at -65 when unchecked and the off label at 230 when checked,
		// both outside the view.
		c.drawText(onText, buttonPos.left - onTextOffset, onTextY, paint);
		paint.setColor(offTextColor);
		c.drawText(offText, buttonPos.right + offTextOffset, offTextY, paint);
		c.restore();
	}

	@Override
	public void setSelected(boolean selected) {
		// When the state already matches, nothing happens: no animation and no onSwitched.
		if(isChecked() != selected){
			// Before the first measure there is no geometry, so only the checked state changes;
			// onMeasure later puts the knob at the matching end, and onSwitched is not called.
			if(buttonPos != null){
				// A running animation is dropped, so only the new one moves the knob and reports.
				if(valueAnimator != null){
					valueAnimator.removeAllListeners();
					valueAnimator.cancel();
				}
				// The direction comes from the old state, which is why setChecked runs only after
				// the animator is built. The run starts from the knob's current left, so a
				// reversal partway through continues from where the knob is.
				if(!isChecked()){
					valueAnimator = ValueAnimator.ofFloat(buttonPos.left, viewWidth - viewHeight);
				}
				else {
					valueAnimator = ValueAnimator.ofFloat(buttonPos.left, 0);
				}

				valueAnimator.addUpdateListener(this);
				valueAnimator.setDuration(200);
				valueAnimator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						if(switchedListener != null){
							switchedListener.onSwitched();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
				valueAnimator.start();
			}
			super.setChecked(selected);
			invalidate();
		}
	}
	
	@Override
	public boolean isSelected() {
		return isChecked();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator a) {
		Float value = (Float)a.getAnimatedValue();
		// Only the horizontal edges move, and the width stays viewHeight; for example, value 60 in
		// an 80 px tall view gives 60 to 140.
		buttonPos.left = value;
		buttonPos.right = value + viewHeight;

		invalidate();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The user listener is called at once with the new state, while onSwitched waits for the
		// 200 ms animation to end.
		setSelected(!isChecked());
		if(userChangedCheckedStateListener != null){
			userChangedCheckedStateListener.onUserChangedCheckedState(isChecked());
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only horizontal speed counts: rightward turns the switch on, leftward turns it off, and
		// zero changes nothing. The listener is told even when the switch was already in that
		// state, because setSelected then does nothing.
		if(velocityX > 0){
			setSelected(true);
			if(userChangedCheckedStateListener != null){
				userChangedCheckedStateListener.onUserChangedCheckedState(true);
			}
		}
		else if(velocityX < 0){
			setSelected(false);
			if(userChangedCheckedStateListener != null){
				userChangedCheckedStateListener.onUserChangedCheckedState(false);
			}
		}
		
		return true;
	}
	
	public void setOnText(String text){
		onText = text;
		// requestLayout leads to onMeasure, which recomputes the label offsets for the new text.
		requestLayout();
		invalidate();
	}
	
	public void setOffText(String text){
		offText = text;
		requestLayout();
		invalidate();
	}
	
	public void setOnTextColor(int color){
		// The colour setters don't invalidate, so a new colour shows at the next draw.
		onTextColor = color;
	}
	
	public void setOffTextColor(int color){
		offTextColor = color;
	}
	
	public void setOnBackground(int color){
		onColor = color;
	}
	
	public void setOffBackground(int color){
		offColor = color;
	}
	
	public void setButtonColor(int color){
		buttonColor = color;
	}
	
	public void setDisableColor(int color){
		disableColor = color;
	}
	
	@Override
	public void setTextSize(float textSize){
		// TextView's own setTextSize is not called. The value goes to paint as pixels, not scaled
		// pixels, and requestLayout makes onMeasure recompute the label offsets.
		this.textSize = textSize;
		paint.setTextSize(textSize);
		requestLayout();
		invalidate();
	}

	//If you use custom font this will be the best call it after setTextSize()
	public void setTextTypeface(Typeface textTypeface){
		this.textTypeface = textTypeface;
	}
}
