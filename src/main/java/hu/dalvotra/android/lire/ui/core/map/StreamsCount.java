/*
 * Counts live and VOD streams across a broadcast list, expanding each event into its stream list,
 * and sorts the totals into one of four states. Everything is computed once in the constructor. A
 * stream counts as live when its echoes value is zero and as VOD otherwise. Example: streams with
 * echoes 0, 0 and 3 give liveCount 2, vodCount 1 and state BOTH.
 */
package hu.dalvotra.android.lire.ui.core.map;

import hu.dalvotra.android.lire.backend.dao.response.BroadcastElementResponse;
import hu.dalvotra.android.lire.backend.dao.response.EventDataResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;

import java.util.List;

public class StreamsCount {

    public static enum State {
        EMPTY, ONLY_LIVE, ONLY_VOD, BOTH
    }

    private int liveCount;
    private int vodCount;

    private State state;

    public StreamsCount(List<BroadcastElementResponse> streamDataResponses) {
        this.liveCount = 0;
        this.vodCount = 0;

        for (BroadcastElementResponse broadcast : streamDataResponses) {
            if (broadcast.isEvent()) {
                List<StreamDataResponse> streams = ((EventDataResponse) broadcast).streamList;
                for (StreamDataResponse stream : streams) {
                    checkStream(stream);
                }
            } else {
                // Any broadcast that is not an event is cast to StreamDataResponse, so the list
                // must hold only events and streams.
                checkStream((StreamDataResponse) broadcast);
            }
        }

        // An empty list, or events with empty stream lists, leave both counts at zero and give
        // EMPTY.
        if (this.liveCount == 0) {
            if (this.vodCount == 0) {
                this.state = State.EMPTY;
            } else {
                this.state = State.ONLY_VOD;
            }
        } else {
            if (this.vodCount == 0) {
                this.state = State.ONLY_LIVE;
            } else {
                this.state = State.BOTH;
            }
        }

    }

    private void checkStream(StreamDataResponse streamDataResponse) {
        if (streamDataResponse.echoes.intValue() == 0) {
            this.liveCount++;
        } else {
            this.vodCount++;
        }
    }

    public int getLiveCount() {
        return liveCount;
    }

    public int getVodCount() {
        return vodCount;
    }

    public State getState() {
        return state;
    }

}
