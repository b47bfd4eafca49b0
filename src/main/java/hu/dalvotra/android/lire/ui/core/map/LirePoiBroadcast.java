package hu.dalvotra.android.lire.ui.core.map;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;

/**
 * A point of interest which representing a broadcast.  (which is a Stream or an Event)
 * Usage: The constructor {@link #LirePoiBroadcast(Context, BroadcastElementResponse)} will initialize the object itself.
 * The {@link #marker} has to be created from {@link #markerBuilder} if needed.
 */
public class LirePoiBroadcast extends LirePoi<BroadcastElementResponse> {

    /**
     * A broadcast that is neither stream nor event leaves type, icon and iconSelected null. The
     * marker builder is still built, with a null icon.
     */
    public LirePoiBroadcast(Context context, BroadcastElementResponse broadcast) {
        if (broadcast.isStream()) {
            this.type = PoiType.STREAM;
            if (broadcast.isLocationObfuscated()) {
                this.icon = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getStreamObfuscatedMarkerIcon(context));
                this.iconSelected = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getStreamObfuscatedMarkerSelectedIcon(context));
            } else {
                this.icon = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getStreamMarkerIcon(context));
                this.iconSelected = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getStreamMarkerSelectedIcon(context));
            }
        } else if (broadcast.isEvent()) {
            this.type = PoiType.EVENT;
            this.icon = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getEventMarkerIcon(context));
            this.iconSelected = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getEventMarkerSelectedIcon(context));
        }

        // The builder only carries the normal icon. The selected icon is applied later through
        // setIconSelected, once a marker exists.
        markerBuilder = new MarkerOptions()
                .position(new LatLng(broadcast.latitude, broadcast.longitude))
                .icon(icon)
                .title(broadcast.name);
        this.data = broadcast;
    }

    @Override
    public Integer getId() {
        return data.id;
    }



}
