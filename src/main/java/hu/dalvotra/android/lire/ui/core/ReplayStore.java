/*
 * Picks the next stream to play and remembers the ids it has already handed out, so each recent
 * stream is offered once before the cycle starts again. The constructor seeds that memory with the
 * first played id. Each findNextStreamData call fetches the most recent streams and passes the
 * callback a response carrying only the chosen id. The callback gets null when the list is null or
 * empty, or when the request fails. The played list is shared by all calls and grows until every
 * fetched id is in it.
 */
package hu.dalvotra.android.lire.ui.core;

import hu.dalvotra.android.lire.backend.BroadcastUtil;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;

import java.util.ArrayList;
import java.util.List;

public class ReplayStore {

    /**
     * Ids handed out so far; ids that have dropped out of the recent list stay here, and removeAll
     * simply finds no match for them.
     */
    private List<Integer> alreadyPlayedIdList = new ArrayList<>();

    public ReplayStore(Integer idOfFirstPlayed) {
        alreadyPlayedIdList.add(idOfFirstPlayed);
    }

    public interface OnNextStreamDataCallback{
        public void onNextStream(StreamDataResponse nextStreamData);
    }

    public void findNextStreamData(final OnNextStreamDataCallback callback) {
        BroadcastUtil.getMostRecentStreams(new RestCallFinishListener() {

            @Override
            public void onFinish(Object result) {

                StreamDataListResponse networkResult = (StreamDataListResponse) result;
                // Passes only when elements is non-null and has at least one entry.
                if (networkResult.elements != null && !(networkResult.elements != null && networkResult.elements.isEmpty())){
                    List<Integer> idList = new ArrayList<Integer>();

                    for (StreamDataResponse element : networkResult.elements){
                        idList.add(element.id);
                    }

                    // The copy keeps idList whole for the wrap-around case, and the first
                    // remaining id in server order wins: with ids [7,5,3] and played [7], [5,3]
                    // remain, so 5 is returned and recorded.
                    List<Integer> notPlayedIdList = new ArrayList<>(idList);
                    notPlayedIdList.removeAll(alreadyPlayedIdList);

                    if (notPlayedIdList.isEmpty()){
                        // Every stream was already played, so start over with the first one
                        alreadyPlayedIdList.clear();
                        alreadyPlayedIdList.add(idList.get(0));

                        // Only the id is filled in; the other fields are not copied from the list
                        // element.
                        StreamDataResponse streamDataToReturn = new StreamDataResponse();
                        streamDataToReturn.id = idList.get(0);

                        callback.onNextStream(streamDataToReturn);
                    } else {
                        // There is new stream we never saw
                        alreadyPlayedIdList.add(notPlayedIdList.get(0));

                        StreamDataResponse streamDataToReturn = new StreamDataResponse();
                        streamDataToReturn.id = notPlayedIdList.get(0);

                        callback.onNextStream(streamDataToReturn);
                    }
                } else {
                    callback.onNextStream(null);
                }
            }

            // A failed request reports null, as an empty list does.
            @Override
            public void onException(Exception e) {
                callback.onNextStream(null);
            }
        });
    }
}
