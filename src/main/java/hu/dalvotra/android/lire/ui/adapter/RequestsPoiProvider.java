/*
 * Supplies the user's request areas to the map. getUpdateFromServer fetches the area list through
 * RequestUtil and passes its elements to the inherited processUpdate. isGood checks each entry,
 * and createPoiFromResponseData wraps an entry in a LirePoiRequest. The constructor marks the
 * provider as MY_REQUEST_AREAS.
 */
package hu.dalvotra.android.lire.ui.adapter;

import android.app.Activity;

import hu.dalvotra.android.lire.backend.RequestUtil;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataListResponse;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.core.LireDialogFactory;
import hu.dalvotra.android.lire.ui.core.map.LirePoi;
import hu.dalvotra.android.lire.ui.core.map.LirePoiProvider;
import hu.dalvotra.android.lire.ui.core.map.LirePoiRequest;

import java.util.concurrent.ScheduledExecutorService;

/**
 * This class is responsible for getting the user's request areas and providing them to the map.
 * 
 */
public class RequestsPoiProvider extends LirePoiProvider<AreaDataResponse> {

    private Activity activity;

    /**
     * @see LirePoiProvider
     * @param activity
     * @param executor
     */
    public RequestsPoiProvider(Activity activity, ScheduledExecutorService executor) {
        super(activity, executor);
        this.activity = activity;
        type = ProviderType.MY_REQUEST_AREAS;
    }

    @Override
    protected void getUpdateFromServer() {

        RequestUtil.getUserRequestAreaList(new RestCallFinishListener() {

            @Override
            public void onFinish(Object dataResponse) {
                // A null response is skipped, and processUpdate is not called for it.
                if (dataResponse != null) {
                    processUpdate(((AreaDataListResponse) dataResponse).elements);
                }
            }

            @Override
            public void onException(Exception e) {
                // Errors show an exception dialog on the stored activity.
                LireDialogFactory.showExceptionDialog(activity, e, null);
            }
        });
    }

    @Override
    protected boolean isGood(AreaDataResponse data) {
        // False for a null entry or for one missing any of center latitude, center longitude or
        // radius; all three must be present.
        return data != null && data.centerLatitude != null && data.centerLongitude != null && data.radius != null;
    }

    @Override
    protected LirePoi<AreaDataResponse> createPoiFromResponseData(AreaDataResponse data) {
        return new LirePoiRequest(activity, data);
    }
}
