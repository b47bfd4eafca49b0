/*
 * Supplies map points for broadcasts. getUpdateFromServer asks BroadcastUtil for broadcasts with a
 * location, passes the returned list to the inherited processUpdate, then reports a StreamsCount
 * built from that same list to an optional listener. isGood and createPoiFromResponseData override
 * the base class to reject entries missing a coordinate and to wrap the rest in LirePoiBroadcast.
 * Server failures are shown as an exception dialog on the activity given to the constructor.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.app.Activity;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementListResponse;
import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.map.LirePoi;
import hu.dalvotra.android.lire.ui.core.map.LirePoiBroadcast;
import hu.dalvotra.android.lire.ui.core.map.LirePoiProvider;
import hu.dalvotra.android.lire.ui.core.map.StreamsCount;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class BroadcastsPoiProvider extends LirePoiProvider<BroadcastElementResponse> {


    /**
     * Optional; when null the count step is skipped.
     */
    private OnStreamsCountChangeListener streamsCountChangeListener;
    /**
     * Kept for the exception dialog; point creation uses the inherited context instead.
     */
    private Activity activity;

    public interface OnStreamsCountChangeListener {
        public void onStreamsCountChange(StreamsCount data);
    }

    public void setOnStreamsCountChangeListener(OnStreamsCountChangeListener streamsCountChangeListener) {
        this.streamsCountChangeListener = streamsCountChangeListener;
    }

    public BroadcastsPoiProvider(Activity activity, ScheduledExecutorService executor) {
        super(activity, executor);
        this.activity = activity;
        // Inherited field marking this provider as the one for all broadcasts.
        type = ProviderType.BROADCAST_ALL;
    }

    @Override
    protected void getUpdateFromServer() {
        BroadcastUtil.getBroadcastsWithLocation(new RestCallFinishListener() {
            @Override
            public void onFinish(Object result) {
                // A null result is ignored: neither processUpdate nor the listener is called.
                if (result != null) {
                    List<BroadcastElementResponse> broadcastList = ((BroadcastElementListResponse) result).elements;
                    processUpdate(broadcastList);
                    if (streamsCountChangeListener != null) {
                        // The count is built from the list exactly as the server returned it, the
                        // same list given to processUpdate.
                        streamsCountChangeListener.onStreamsCountChange(new StreamsCount(broadcastList));
                    }
                }
            }

            @Override
            public void onException(Exception e) {
                // The null third argument is passed as is to the dialog factory.
                LireDialogFactory.showExceptionDialog(activity, e, null);
            }
        });
    }

    @Override
    protected boolean isGood(BroadcastElementResponse item) {
        // Both coordinates are required; an item missing either one, or a null item, is rejected.
        return item != null && item.latitude != null && item.longitude != null;
    }

    @Override
    protected LirePoi<BroadcastElementResponse> createPoiFromResponseData(BroadcastElementResponse item) {
        return new LirePoiBroadcast(context, item);
    }

}
