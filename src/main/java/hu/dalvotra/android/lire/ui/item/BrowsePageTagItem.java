/*
 * A checkable tag tile showing an icon looked up by tag id, a bold name and a checkmark.
 * setChecked is the single place the state changes: it shows or hides the checkmark, refreshes the
 * drawable state so state_checked selectors react, and reports the change to an optional listener.
 * toggle routes through setChecked, so both paths notify the listener. The listener receives the
 * view's tag, which callers must set to an Integer before any change happens while a listener is
 * attached.
 */
package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.TagUtil;
import hu.dalvotra.android.lire.backend.dao.response.TagResponse;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class BrowsePageTagItem extends RelativeLayout implements Checkable
{
    // --------------------- Private static final fields ---------------------

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    // --------------------- Private fields ---------------------

    private ImageView thumbnail;
    private TextView name;
    private ImageView checkmark;
    /**
     * Starts unchecked; the checkmark keeps whatever visibility the layout gives it until the
     * first real change.
     */
    private boolean isChecked = false;
    private OnCheckedChangeListener checkedChangeListener;

    // --------------------- Constructors ---------------------

    public BrowsePageTagItem(Context context)
    {
        super(context);
        init(context);
    }

    public BrowsePageTagItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BrowsePageTagItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    // --------------------- Private methods ---------------------

    private void init(Context context)
    {
        // inflate view
        LayoutInflater.from(context).inflate(R.layout.item_browse_page_tag, this, true);

        // get fonts
        Typeface bold = TypefaceUtil.getInstance(context).getBoldTypeface();

        // build fields and customize them
        // image
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        // name text
        name = (TextView) findViewById(R.id.name_text);
        name.setTypeface(bold);
        // checkmark
        checkmark = (ImageView) findViewById(R.id.checkmark);
    }

    // --------------------- Public methods ---------------------

    /**
     * Displays needed data to fill the item to be viewable to the user
     *
     * @param data the network representation of the tag
     */
    public void displayFromTagData(TagResponse data)
    {
        // display image
        thumbnail.setImageResource(TagUtil.getTagResId(data.id));
        // display name
        name.setText(data.name);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Only an actual change does any work, so repeated calls with the same value neither
        // redraw nor call the listener, and a listener that sets the same state again does not
        // recurse.
        if (isChecked != checked)
        {
            isChecked = checked;
            checkmark.setVisibility(isChecked ? VISIBLE : GONE);
            // Makes the framework call onCreateDrawableState, which adds state_checked while
            // checked.
            refreshDrawableState();
            // call listener
            if (checkedChangeListener != null)
            {
                // The view tag is cast to Integer and unboxed, so a tag of another type throws
                // ClassCastException and a null tag throws NullPointerException; the new checked
                // value is passed along.
                checkedChangeListener.onCheckedChanged(
                        (Integer) getTag(), checked);
            }
        }
    }

    @Override
    public boolean isChecked()
    {
        return isChecked;
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // Reserves one extra slot so mergeDrawableStates has room for the single entry of
        // CHECKED_STATE_SET.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Sets the checked change listener for this item
     *
     * @param checkedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener)
    {
        // Holds one listener; a new call replaces the old one and null stops the callbacks.
        this.checkedChangeListener = checkedChangeListener;
    }

    // --------------------- Inner classes, interfaces ---------------------

    public interface OnCheckedChangeListener
    {
        /**
         * The tag argument is the view tag read in setChecked, not a field of the tag data.
         */
        public void onCheckedChanged(int tag, boolean isChecked);
    }
}
