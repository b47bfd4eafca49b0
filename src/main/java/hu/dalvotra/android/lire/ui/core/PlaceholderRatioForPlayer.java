/*
 * A blank view that takes the width it is offered and sets its height from that width by a fixed
 * ratio, so it reserves a player-shaped area. onMeasure turns the incoming specs into two EXACTLY
 * specs. Those are zero by zero when the parent pins either side at zero, and otherwise the
 * offered width and that width times the ratio.
 */
package hu.dalvotra.android.lire.ui.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlaceholderRatioForPlayer extends View{

    /**
     * Height per unit of width, so a 1000 px width gives Math.round(645.0) = 645 px of height.
     */
    private static final float RATIO = 0.645f;

    public PlaceholderRatioForPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlaceholderRatioForPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceholderRatioForPlayer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthSizeToReturn;
        int heightSizeToReturn;

        // Outside the two zero cases the height spec's size and mode are ignored, so the result
        // can be taller than the height the parent offers.
        if (widthMode == MeasureSpec.EXACTLY && widthSize == 0) {
            // The parent has determined an exact size for us, so we use that
            widthSizeToReturn = heightSizeToReturn = 0;
        } else if (heightMode == MeasureSpec.EXACTLY && heightSize == 0) {
            // The parent has determined an exact size for us, so we use that
            widthSizeToReturn = heightSizeToReturn = 0;
        } else {
            widthSizeToReturn = widthSize;
            heightSizeToReturn = Math.round(widthSize * RATIO);
        }

        int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSizeToReturn, MeasureSpec.EXACTLY);
        int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSizeToReturn, MeasureSpec.EXACTLY);

        // View's default measuring keeps the size of an EXACTLY spec, so these two sizes become
        // the measured dimensions.
        super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
    }
}
