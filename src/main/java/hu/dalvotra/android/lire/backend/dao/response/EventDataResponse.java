package hu.dalvotra.android.lire.backend.dao.response;

import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.util.Comparator;
import java.util.List;

/**
 * An event (type "event" or "scheduledEvent") with the streams made at it.
 */
public class EventDataResponse extends BroadcastElementResponse {

    private static final long serialVersionUID = 1787046395930693254L;

    private static final String TYPE_EVENT = "event";
    private static final String TYPE_SCHEDULED_EVENT = "scheduledEvent";

    @Key
    public List<StreamDataResponse> streamList;

    @Override
    public boolean isStream() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    @Override
    public boolean isScheduledEvent() {
        return TYPE_SCHEDULED_EVENT.equals(type);
    }

    @Override
    public boolean isGeneralEvent() {
        return TYPE_EVENT.equals(type);
    }

    /**
     * An event always shows its address.
     */
    @Override
    public boolean isLocationObfuscated() {
        return false;
    }

    /**
     * Newest first, by the first stream of each event, the one the event list shows. Every
     * compared event needs a non-empty streamList.
     */
    public static final Comparator<EventDataResponse> LATEST_COMPARATOR = new Comparator<EventDataResponse>() {

        @Override
        public int compare(final EventDataResponse lhs, final EventDataResponse rhs) {
            return StreamDataResponse.LATEST_COMPARATOR.compare(lhs.streamList.get(0), rhs.streamList.get(0));
        }
    };

    /**
     * Nearest first, by the first stream of each event, as LATEST_COMPARATOR.
     */
    public static final Comparator<EventDataResponse> CLOSEST_COMPARATOR = new Comparator<EventDataResponse>() {

        @Override
        public int compare(final EventDataResponse lhs, final EventDataResponse rhs) {
            return StreamDataResponse.CLOSEST_COMPARATOR.compare(lhs.streamList.get(0), rhs.streamList.get(0));
        }
    };
}
