package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

/**
 * Stream grid item. The preview load waits until layout params exist, and the echo badge appears
 * only for a positive echo count.
 */
public class BrowsePageStreamItem extends RelativeLayout
{
    // --------------------- Private fields ---------------------

    private ImageView thumbnail;
    private ImageView echoIcon;
    private TextView echoText;
    private boolean isImageLoadRequested;
    private StreamDataResponse data;

    // --------------------- Constructors ---------------------

    public BrowsePageStreamItem(Context context)
    {
        super(context);
        init(context);
    }

    public BrowsePageStreamItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public BrowsePageStreamItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    // --------------------- Private methods ---------------------

    private void init(Context context)
    {
        // inflate view
        LayoutInflater.from(context).inflate(R.layout.item_browse_page_stream, this, true);

        // build fields and customize them
        // thumbnail
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        // echo icon
        echoIcon = (ImageView) findViewById(R.id.echo_icon);
        // echo text
        echoText = (TextView) findViewById(R.id.echo_text);
        echoText.setTypeface(TypefaceUtil.getInstance(context).getBoldTypeface());
    }

    // --------------------- Public methods ---------------------

    /**
     * Displays needed data to fill the item to be viewable to the user
     *
     * @param data the network representation of the stream
     */
    public void displayFromStreamData(StreamDataResponse data)
    {
        // remember data
        this.data = data;

        // load the image only once layout params are present; otherwise set a flag,
        // so that setLayoutParams(ViewGroup.LayoutParams) loads it later
        if (getLayoutParams() != null)
        {
            // Layout params are already present, so the image loads right away.
            loadImage(data);
        }
        else
        {
            // Only the flag is kept here. Data is stored above, so the deferred load uses the most
            // recent stream passed in.
            isImageLoadRequested = true;
        }

        // display echoText if exist
        if (data.echoes > 0)
        {
            // Both badge views are set on every call, so a reused item never keeps a previous
            // stream's count.
            echoIcon.setVisibility(VISIBLE);
            echoText.setText(String.valueOf(data.echoes));
            echoText.setVisibility(VISIBLE);

        }
        else
        {
            echoIcon.setVisibility(GONE);
            echoText.setVisibility(GONE);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        if (isImageLoadRequested)
        {
            // Cleared before loading, so later setLayoutParams calls do not load the same image
            // again.
            isImageLoadRequested = false;
            // load image
            loadImage(data);
        }
    }

    // --------------------- Private methods ---------------------

    private void loadImage(StreamDataResponse data)
    {
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.previewUrl, thumbnail);
    }
}
