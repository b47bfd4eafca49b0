/*
 * Shows a countdown as a filled circle sector that sweeps clockwise from twelve o'clock once per
 * count, with the current digit drawn over it. startCountDown builds one repeating ValueAnimator.
 * Its updates set currentAngle and redraw, its repeats step currentCount down and report it to
 * CountdownListener, and its end reports completion. stopCountDown drops the animator and resets
 * the angle and the digit. The start value and duration are read when a countdown starts, while
 * colour changes apply at the next draw.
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
import android.view.View;
import android.view.animation.LinearInterpolator;

import hu.dalvotra.android.lire.R;

public class MovieCountdownView extends View {
	private Paint paint = new Paint();
	private Paint textPaint = new Paint();
	private float currentAngle = 0, textSize;
	/**
	 * setCountDownStartValue keeps from within 0 to 9, so currentCount is always a single digit; a
	 * currentCount of 0 means no digit is drawn.
	 */
	private int from = 3, currentCount, textX, textY;
	private long duration = 1000;
	private Rect textBound = new Rect();
	private CountdownListener listener;
	private ValueAnimator anim;
	
	public MovieCountdownView(Context context) {
		super(context);
		init(null);
	}
	
	public MovieCountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public MovieCountdownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.lire_red));
		
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		
		if(attrs != null){
			handleAttributes(attrs);
		}
	}
	
	private void handleAttributes(AttributeSet attrs){
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MovieCountdownView);
		final int n = a.getIndexCount();
		for (int i = 0; i < n; ++i) {
			int attr = a.getIndex(i);
			switch(attr){
				// Colours are read as strings for Color.parseColor, so they must be in a form it
				// accepts, such as "#RRGGBB".
				case R.styleable.MovieCountdownView_mcCircleColor:setCircleColor(Color.parseColor(a.getString(attr)));break;
				case R.styleable.MovieCountdownView_mcTextColor:setTextColor(Color.parseColor(a.getString(attr)));break;
				case R.styleable.MovieCountdownView_mcOneCountDuration:setOneCountDuration(a.getInt(attr, 1000));break;
				// This goes through setCountDownStartValue, so a start value outside 0 to 9 in XML
				// throws during inflation.
				case R.styleable.MovieCountdownView_mcCountdownFrom:setCountDownStartValue(a.getInt(attr, 3));break;
			}
		}
		a.recycle();
	}
	
	public void setCircleColor(int color){
		paint.setColor(color);
	}
	
	public void setTextColor(int color){
		textPaint.setColor(color);
	}
	
	/**
	 * Acceptable value between 0-9
	 * @param from
	 */
	public void setCountDownStartValue(int from){
		if(from < 0 || from > 9){
			throw new IllegalArgumentException("The countdown start value can't be less then 0 or bigger then 9.");
		}
		
		// It takes effect at the next startCountDown; a countdown already running keeps its own
		// count.
		this.from = from;
	}
	
	/**
	 * Sets how log should take a countdown(default is 1 second)
	 * @param millis
	 */
	public void setOneCountDuration(long millis){
		// No check is made on the value, and it is read at the next startCountDown.
		this.duration = millis;
	}
	
	public void setCountdownListener(CountdownListener listener){
		this.listener = listener;
	}

	public void setTypeFace(Typeface tf){
		this.textPaint.setTypeface(tf);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// The digit is three quarters of the height given in the measure spec, for example 75 px
		// for a 100 px spec.
		textSize = viewHeight * 0.75f;
		textPaint.setTextSize(textSize);
		// Bounds are taken for whichever digit is current at measure time and reused for every
		// later digit; the length of 1 relies on currentCount having one digit.
		textPaint.getTextBounds(String.valueOf(currentCount), 0, 1, textBound);
		textX = (viewWidth - textBound.width()) / 2;
		textY = (textBound.height() + viewHeight) / 2;
	}
	
	public void startCountDown(){
		// A call while a countdown is running is ignored.
		if(anim == null || !anim.isRunning()){
			currentCount = from;
			anim = ValueAnimator.ofFloat(0f, 360f);
			anim.setDuration(duration);
			// Each 360° sweep is one count. With from = 3 there are 2 repeats, so 3 sweeps lasting
			// 3 × duration. onAnimationRepeat steps the count from 3 to 2 to 1. From 0 makes one
			// sweep with no digit.
			anim.setRepeatCount(Math.max(from - 1, 0));
			anim.setInterpolator(new LinearInterpolator());
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					currentAngle = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			anim.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					// The first count is reported by startCountDown after anim.start(), so for
					// from 3 the listener hears 3, then 2 and 1 from here.
					currentCount--;
					if(listener != null){
						listener.onCountdown(currentCount);
					}
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// ValueAnimator.cancel also ends the animator, so this runs after
					// stopCountDown as well and reports the countdown as finished then too.
					if(listener != null){
						listener.onCountdownFinished();
					}
					stopCountDown();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					stopCountDown();
				}
			});
			anim.start();
			if(listener != null){
				listener.onCountdown(currentCount);
			}
		}
	}

	public void stopCountDown(){
		// anim is cleared before cancel, so the stopCountDown that onAnimationCancel calls finds
		// nothing left to cancel.
		ValueAnimator running = anim;
		anim = null;
		if(running != null && running.isRunning()){
			running.cancel();
		}
		// Zero angle and zero count hide both the sector and the digit at the next draw.
		currentAngle = 0;
		currentCount = 0;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// The sector fills the whole view, so a view that isn't square gives an ellipse; 270
		// degrees is the top, and a sweep of 90 reaches three o'clock.
		RectF oval = new RectF(0, 0, getWidth(), getHeight());
		c.drawArc(oval, 270, currentAngle, true, paint);
		// With a start value of 0, or after a stop, the count is 0 and only the sector shows.
		if(currentCount > 0){
			c.drawText(String.valueOf(currentCount), textX, textY, textPaint);
		}
	}
	
	/**
	 * onCountdown receives each count from the start value down to 1, and onCountdownFinished
	 * follows when the animation ends.
	 */
	public interface CountdownListener {
		public void onCountdown(int number);
		public void onCountdownFinished();
	}
}
