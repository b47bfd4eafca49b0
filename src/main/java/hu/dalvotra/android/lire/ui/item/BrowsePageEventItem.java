/*
 * Fills one event card with a preview image, the event name, its address, the number of streams
 * and how long ago it started. init inflates the layout, gives each text view its font and builds
 * the age formatter; displayFromEventData then copies values from an EventDataResponse into those
 * views. Both the image and the start time come from the first entry of streamList, so that list
 * must hold at least one stream or get(0) throws.
 */
package hu.dalvotra.android.lire.ui.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.ui.core.time.Timespan;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatter;
import hu.dalvotra.android.lire.ui.core.time.TimespanFormatterImpl;
import hu.dalvotra.android.lire.ui.core.time.TimespanImpl;
import hu.dalvotra.android.lire.util.ImageUtil;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class BrowsePageEventItem extends RelativeLayout
{
    // --------------------- Private fields ---------------------

    private ImageView thumbnail;
    private TextView name;
    private TextView location;
    private TextView streamsCount;
    private TextView startedAgo;
    /**
     * Built per instance in init with the long suffix, unlike the shared short-suffix formatter of
     * the comment item.
     */
    private TimespanFormatter formatter;

    // --------------------- Constructors ---------------------

    public BrowsePageEventItem(Context context)
    {
        super(context);
        init(context);
    }

    public BrowsePageEventItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public BrowsePageEventItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    // --------------------- Private methods ---------------------	

    private void init(Context context)
    {
        // inflate view
        LayoutInflater.from(context).inflate(R.layout.item_browse_page_event, this, true);

        // get fonts
        Typeface regular = TypefaceUtil.getInstance(context).getRegularTypeface();
        // Bold goes to the name, the stream count and the age text; only the location uses the
        // regular font.
        Typeface bold = TypefaceUtil.getInstance(context).getBoldTypeface();

        // build fields and customize them
        // image
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        // name text
        name = (TextView) findViewById(R.id.name_text);
        name.setTypeface(bold);
        // location text
        location = (TextView) findViewById(R.id.location_text);
        location.setTypeface(regular);
        // streams count
        streamsCount = (TextView) findViewById(R.id.streams_count_text);
        streamsCount.setTypeface(bold);
        // started ago
        startedAgo = (TextView) findViewById(R.id.started_ago_text);
        startedAgo.setTypeface(bold);

        // create formatter for started ago
        formatter = new TimespanFormatterImpl().addGreatestNotNullValue().addLongSuffix();
    }

    // --------------------- Public methods ---------------------

    /**
     * Displays needed data to fill the item to be viewable to the user
     *
     * @param data the network representation of the event
     */
    public void displayFromEventData(EventDataResponse data)
    {
        // display first image among steams
        ImageUtil.getInstance().displayImageUseCache(getContext(), data.streamList.get(0).previewUrl, thumbnail);
        // display data
        name.setText(data.name);
        // Relies on the address object's own toString for the shown text, and needs address to be
        // non-null.
        location.setText(data.address.toString());
        // The stream count is passed as the format argument of the string resource, for example 3
        // when streamList holds three streams.
        streamsCount.setText(getResources().getString(
                R.string.browse_event_item_streams_count, data.streamList.size()));
        // The age runs from the first stream's startedAt up to the moment of binding, so the text
        // does not advance until this method is called again.
        Timespan timespan = new TimespanImpl(data.streamList.get(0).startedAt, System.currentTimeMillis());
        startedAgo.setText(getResources().getString(
                R.string.browse_event_item_started_ago, formatter.format(timespan)));
    }
}
