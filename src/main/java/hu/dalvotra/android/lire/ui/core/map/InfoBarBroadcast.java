/*
 * A tappable bar showing one broadcast point on the map, either a single stream or an event with
 * its stream count, which opens the matching detail screen when pressed. init inflates the layout,
 * finds the text views, sets their fonts and installs the click listener. displayPoiData then
 * stores the point and fills the texts. The click listener reads that stored point, so a tap
 * before any data is shown starts nothing.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.ui.activity.EventActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.util.TypefaceUtil;

public class InfoBarBroadcast extends RelativeLayout {
    private TextView type, venue, address, streamsCount;
    /**
     * The point last passed to displayPoiData; null until then.
     */
    private LirePoiBroadcast poi;

    public InfoBarBroadcast(Context context) {
        super(context);
        init(context);
    }

    public InfoBarBroadcast(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoBarBroadcast(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c) {
        LayoutInflater.from(c).inflate(R.layout.map_infobar_broadcast, this, true);

        type = (TextView)findViewById(R.id.type);
        venue = (TextView)findViewById(R.id.venue);
        address = (TextView)findViewById(R.id.address);
        streamsCount = (TextView)findViewById(R.id.streams_count);

        type.setTypeface(TypefaceUtil.getInstance(c).getBoldTypeface());
        venue.setTypeface(TypefaceUtil.getInstance(c).getBoldTypeface());
        address.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());
        streamsCount.setTypeface(TypefaceUtil.getInstance(c).getRegularTypeface());

        setOnClickListener(clickListener);
    }

    public void displayPoiData(LirePoiBroadcast poi) {
        this.poi = poi;

        // A point that is neither a stream nor an event leaves the type text and count as they
        // were from the previous display.
        if (poi.data.isStream()){
            streamsCount.setVisibility(View.GONE);
            type.setText(R.string.map_infobar_type_stream);
        } else if (poi.data.isEvent()){
            streamsCount.setVisibility(View.VISIBLE);
            type.setText(R.string.map_infobar_type_event);

            // The count comes from the event's stream list; 3 streams give "3" followed by the
            // plural resource text.
            int count = ((EventDataResponse)poi.data).streamList.size();
            streamsCount.setText(getStreamCountString(count));
        }

        // For a hidden location only the admin area is shown, through a format string, in place of
        // the venue name.
        if (poi.data.isLocationObfuscated()){
            venue.setText(getResources().getString(R.string.map_infobar_stream_obfuscated_location_head, poi.data.address.adminArea));
        } else {
            venue.setText(poi.data.name);
        }
        // The text may be null when the address is missing, or when a hidden location has no admin
        // area.
        address.setText(getAddressText(poi.data));
    }

    /**
     * Builds the second line. A hidden location gives the formatted admin area. Otherwise the
     * non-null parts among country, city, street and street number are joined. There is no address
     * at all gives null.
     */
    private String getAddressText(BroadcastElementResponse broadcastData) {
        String toReturn = null;
        if (broadcastData.address != null){
            if (broadcastData.isLocationObfuscated()){
                if (broadcastData.address.adminArea != null){
                    toReturn = getResources().getString(R.string.map_infobar_stream_obfuscated_location_head, broadcastData.address.adminArea);
                }
            } else {
                // With all four parts present the result reads country, city, street, number, each
                // separated by a comma and a space.
                StringBuilder sb = new StringBuilder();
                if (broadcastData.address.country != null){
                    sb.append(broadcastData.address.country);
                }

                if (broadcastData.address.city != null){
                    if (broadcastData.address.country != null){
                        sb.append(", ");
                    }
                    sb.append(broadcastData.address.city);
                }

                if (broadcastData.address.street != null){
                    if (broadcastData.address.city != null){
                        sb.append(", ");
                    }
                    sb.append(broadcastData.address.street);
                }

                if (broadcastData.address.streetNumber != null){
                    if (broadcastData.address.street != null){
                        sb.append(", ");
                    }
                    sb.append(broadcastData.address.streetNumber);
                }

                toReturn = sb.toString();
            }
        }
        return toReturn;
    }

    /**
     * Events open EventActivity by id, and streams open PlayerActivity with the whole stream
     * object. The flags bring an existing instance of that activity forward and close the
     * activities above it.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent i = null;
            if (poi != null && poi.data != null){

                if (poi.data.isEvent()){
                    i = new Intent(getContext(), EventActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("EVENT_ID", ((EventDataResponse) poi.data).id);
                } else if (poi.data.isStream()){
                    i = new Intent(getContext(), PlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra(PlayerActivity.STREAM_DATA, (StreamDataResponse)poi.data);
                }
                getContext().startActivity(i);
            }
        }
    };


    /**
     * The number is placed directly before the resource text, so any spacing must be in the string
     * resource. Only exactly 1 uses the singular form, and 0 uses the plural.
     */
    private String getStreamCountString(int streamCount) {

        return streamCount == 1 ? streamCount + getResources().getString(R.string.map_infobar_stream_count_singular)
                                : streamCount + getResources().getString(R.string.map_infobar_stream_count_plural);
    }
}
