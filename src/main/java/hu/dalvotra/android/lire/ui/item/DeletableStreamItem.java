package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.util.ImageUtil;

/**
 * Stream thumbnail item with no other content. Unlike BrowsePageStreamItem, it loads the preview
 * at once without waiting for layout params, and shows no echo count. data.previewUrl is read
 * directly, so data must be non-null.
 */
public class DeletableStreamItem extends RelativeLayout
{
    // --------------------- Private fields ---------------------

    private ImageView thumbnail;

    // --------------------- Constructors ---------------------

    public DeletableStreamItem(Context context)
    {
        super(context);
        init(context);
    }

    public DeletableStreamItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DeletableStreamItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    // --------------------- Private methods ---------------------

    private void init(Context context)
    {
        // inflate view
        LayoutInflater.from(context).inflate(R.layout.item_deletable_stream, this, true);

        // build fields and customize them
        // thumbnail
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
    }

    // --------------------- Public methods ---------------------

    /**
     * Displays needed data to fill the item to be viewable to the user
     *
     * @param data the network representation of the stream
     */
    public void displayFromStreamData(StreamDataResponse data)
    {
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.previewUrl, thumbnail);
    }
}
