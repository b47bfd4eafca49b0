/*
 * Hosts the map screen: it wires listeners into a map fragment found through the activity and into
 * the Google map, and shows an info bar for whichever point of interest is selected. A long press
 * saves a new request area with radius 100 on the backend and then forces a map refresh. When the
 * refreshed map adds the poi whose id matches the saved response, that poi becomes the selected,
 * still unsaved temporary area. The fields selectedPoi, tempRequestPoi, hasTempRequestArea,
 * tempRequestData and requestPoiLock tie the listeners together. Tapping elsewhere, pressing back
 * or pausing deselects and deletes the unsaved area, while the info bar's save callback keeps it.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.RequestUtil;
import hu.dalvotra.android.lire.backend.dao.request.AreaDataRequest;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.adapter.BroadcastsPoiProvider;
import hu.dalvotra.android.lire.ui.core.LireFragment;
import hu.dalvotra.android.lire.ui.core.map.InfoBarBroadcast;
import hu.dalvotra.android.lire.ui.core.map.InfoBarRequest;
import hu.dalvotra.android.lire.ui.core.map.LireBaseMapFragment;
import hu.dalvotra.android.lire.ui.core.map.LirePoi;
import hu.dalvotra.android.lire.ui.core.map.LirePoiBroadcast;
import hu.dalvotra.android.lire.ui.core.map.LirePoiRequest;
import hu.dalvotra.android.lire.ui.core.map.StreamsCount;

public class MapFragmentWrapper extends LireFragment {

    /**
     * Milliseconds a stream count label stays fully opaque; used as the start delay of the
     * fade-out.
     */
    private static final long STREAMS_COUNT_VISIBLE_DURATION = 3000;
    /**
     * Milliseconds for each fade, so one full showing lasts 100 + 3000 + 100 = 3200 ms.
     */
    private static final long STREAMS_COUNT_ANIMATION_DURATION = 100;

    private InfoBarRequest infoBarRequest;
    private InfoBarBroadcast infoBarBroadcast;
    private ImageButton refreshButton;
    private TextView streamsCountFirst;
    private TextView streamsCountSecond;
    /**
     * Each of the first two sets animates one label; the third plays both sets in parallel for the
     * case where live and echoed counts are shown together.
     */
    private AnimatorSet streamsCountFirstAnimator;
    private AnimatorSet streamsCountSecondAnimator;
    private AnimatorSet streamsCountBothAnimator;
    /**
     * Currently highlighted poi, whose icon is in the selected state while it is held here; null
     * when nothing is selected.
     */
    private LirePoi<?> selectedPoi;
    /**
     * Looked up in the activity's fragment manager, not as a child fragment of this one.
     */
    private MapFragment mapFragment;

    /**
     * The unsaved request area that removeTempPoi hides and deletes; in this class it is set and
     * cleared together with hasTempRequestArea, so it is non-null exactly while that flag is true.
     */
    private LirePoiRequest tempRequestPoi;

    // Request Area creation fields
    private boolean requestPoiLock = false;
    /**
     * Backend response for a just-saved area, held until the refresh delivers the matching poi in
     * onPoiAdded; non-null means that match is still pending.
     */
    private AreaDataResponse tempRequestData;
    /**
     * True while an area exists on the backend but has not been kept through the info bar's save;
     * removeTempPoi deletes it only while this is true.
     */
    private boolean hasTempRequestArea = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View toReturn = inflater.inflate(R.layout.fragment_map, container, false);

        // The cast requires R.id.map to be a MapFragment already attached to the activity when
        // this view is created.
        mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        mapFragment.setOnPoiAddedListener(poiAddedListener);
        mapFragment.setOnPoiRemovedListener(poiRemovedListener);
        mapFragment.setOnStreamCountsChangeListener(streamsCountChangeListener);
        // Click listeners can only be set once the GoogleMap is ready, so taps made before this
        // callback do not reach this class.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnMapClickListener(mapClickListener);
                googleMap.setOnMapLongClickListener(mapLongClickListener);
                googleMap.setOnMarkerClickListener(markerClickListener);
            }
        });

        // Hide map until camera is initially moved
        mapFragment.getView().setVisibility(View.INVISIBLE);
        // The map is made visible again only here, so without this callback it would stay
        // invisible.
        mapFragment.setOnCameraInitialMovementFinishedListener(new MapFragment.OnCameraInitialMovementFinishedListener() {
            @Override
            public void onCameraInitialMovementFinished() {
                mapFragment.getView().setVisibility(View.VISIBLE);
            }
        });

        refreshButton = (ImageButton) toReturn.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(refreshClickListener);

        infoBarBroadcast = (InfoBarBroadcast) toReturn.findViewById(R.id.info_bar_broadcast);
        infoBarRequest = (InfoBarRequest) toReturn.findViewById(R.id.info_bar_request);
        infoBarRequest.setOnPoiSaveListener(poiSaveListener);

        streamsCountFirst = (TextView) toReturn.findViewById(R.id.streams_count_first);
        streamsCountFirst.setTypeface(getRegularTypeface());

        streamsCountSecond = (TextView) toReturn.findViewById(R.id.streams_count_second);
        streamsCountSecond.setTypeface(getRegularTypeface());

        // Each label fades in over 100 ms, holds for 3000 ms because of the start delay, then
        // fades out; playSequentially chains the two steps.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(streamsCountFirst, "alpha", 0, 1).setDuration(STREAMS_COUNT_ANIMATION_DURATION);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(streamsCountFirst, "alpha", 1, 0).setDuration(STREAMS_COUNT_ANIMATION_DURATION);
        fadeOut.setStartDelay(STREAMS_COUNT_VISIBLE_DURATION);
        streamsCountFirstAnimator = new AnimatorSet();
        streamsCountFirstAnimator.playSequentially(fadeIn, fadeOut);

        // The same two variables are reused to build the identical sequence for the second label.
        fadeIn = ObjectAnimator.ofFloat(streamsCountSecond, "alpha", 0, 1).setDuration(STREAMS_COUNT_ANIMATION_DURATION);
        fadeOut = ObjectAnimator.ofFloat(streamsCountSecond, "alpha", 1, 0).setDuration(STREAMS_COUNT_ANIMATION_DURATION);
        fadeOut.setStartDelay(STREAMS_COUNT_VISIBLE_DURATION);
        streamsCountSecondAnimator = new AnimatorSet();
        streamsCountSecondAnimator.playSequentially(fadeIn, fadeOut);

        // Runs both label sequences at once so the two labels appear and disappear in step.
        streamsCountBothAnimator = new AnimatorSet();
        streamsCountBothAnimator.playTogether(streamsCountFirstAnimator, streamsCountSecondAnimator);

        return toReturn;
    }

    @Override
    public void onPause() {
        // Clears the selection, deletes any unsaved area on the backend and hides the bars, so the
        // map has no leftover selection after a pause.
        deselectPoi();
        removeTempPoi();
        cancelInfoBars();

        super.onPause();
    }

    /**
     * Returns true when the back press was used to clear a selection, so the caller can skip its
     * default handling; with nothing selected it returns false and changes nothing.
     */
    public boolean back() {
        boolean consumed;
        if(selectedPoi != null) {
            cancelInfoBars();
            deselectPoi();
            removeTempPoi();

            consumed = true;
        } else {
            consumed = false;
        }

        return consumed;
    }

    /**
     * Two cases: the poi whose id matches tempRequestData becomes the new temporary area;
     * otherwise, a poi with the same type and id as the selected one replaces it as selected and
     * refreshes its info bar.
     */
    private LireBaseMapFragment.OnPoiAddedListener poiAddedListener = new LireBaseMapFragment.OnPoiAddedListener() {
        @Override
        public void onPoiAdded(LirePoi<?> poi) {
            // If it was the add of a newly created request circle that was pushed to the mapFragment by a refresh trigger
            if(tempRequestData != null
                    && poi.isRequest()
                    && tempRequestData.id.equals(((LirePoiRequest) poi).data.id)) {
                // Delete temp poi reference
                tempRequestData = null;
                // The area is now on the map, so selection moves to it and releasing the lock
                // allows the next long press.
                hasTempRequestArea = true;
                selectPoi(poi);
                requestPoiLock = false;

                tempRequestPoi = (LirePoiRequest) poi;
                showRequestInfoBar();
                infoBarRequest.displayNewPoiData(tempRequestPoi);
            } else if(isUpdatePoi(poi)) {
                selectPoi(poi);

                if (poi.isBroadcast()) {
                    showBroadcastInfoBar();
                    infoBarBroadcast.displayPoiData((LirePoiBroadcast) poi);
                } else if (poi.isRequest()) {
                    showRequestInfoBar();
                    // When the refreshed request is the unsaved area, tempRequestPoi is repointed
                    // so a later removal hides the new object's circle and marker.
                    if (hasTempRequestArea) {
                        infoBarRequest.displayNewPoiData((LirePoiRequest) poi);
                        tempRequestPoi = (LirePoiRequest) poi;
                    } else {
                        infoBarRequest.displayPoiData((LirePoiRequest) poi);
                    }
                }
            }
        }
    };

    /**
     * Matches by data equality rather than identity; the reference is dropped directly, not
     * through deselectPoi, so the removed poi's icon is not reset.
     */
    private LireBaseMapFragment.OnPoiRemovedListener poiRemovedListener = new LireBaseMapFragment.OnPoiRemovedListener() {
        @Override
        public void onPoiRemoved(LirePoi<?> poi) {
            if(selectedPoi != null && selectedPoi.data.equals(poi.data)) {
                cancelInfoBars();
                selectedPoi = null;
            }
        }
    };

    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // The poi found for the marker is passed straight to selectPoi, which calls a method
            // on it.
            selectPoi(mapFragment.getPoiByMarker(marker));
            // The unsaved area stays when its own marker is tapped, still offered for saving.
            if(selectedPoi != tempRequestPoi) {
                removeTempPoi();
            }

            if(selectedPoi.isBroadcast()) {
                infoBarBroadcast.displayPoiData((LirePoiBroadcast) selectedPoi);
                showBroadcastInfoBar();
            } else if (selectedPoi.isRequest()) {
                // The flag can only still be true here when the tapped poi is the temporary area,
                // since tapping any other poi removed it above, so the area keeps its new-area
                // view.
                if (hasTempRequestArea) {
                    infoBarRequest.displayNewPoiData((LirePoiRequest) selectedPoi);
                } else {
                    infoBarRequest.displayPoiData((LirePoiRequest) selectedPoi);
                }
                showRequestInfoBar();
            }
            // Returning false lets the map run its default marker handling as well, such as moving
            // the camera and opening the info window.
            return false;
        }
    };

    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            cancelInfoBars();
            deselectPoi();
            removeTempPoi();
        }
    };

    private GoogleMap.OnMapLongClickListener mapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            // The lock blocks further long presses from the start of one save until its poi
            // arrives in onPoiAdded or the save fails, so only one response at a time is written
            // into tempRequestData.
            if(!requestPoiLock) {
                requestPoiLock = true;
                cancelInfoBars();
                deselectPoi();
                removeTempPoi();

                // The new area is centred on the pressed point with radius 100.
                AreaDataRequest areaDataRequest = new AreaDataRequest();
                areaDataRequest.centerLatitude = latLng.latitude;
                areaDataRequest.centerLongitude = latLng.longitude;
                areaDataRequest.radius = 100;

                RequestUtil.saveRequestArea(areaDataRequest, new RestCallFinishListener() {
                    @Override
                    public void onFinish(Object result) {
                        // The response is stored, not shown: refreshNow reloads the pois and
                        // onPoiAdded picks out the one with this id.
                        tempRequestData = (AreaDataResponse) result;
                        mapFragment.refreshNow();
                    }

                    @Override
                    public void onException(Exception e) {
                        Toast.makeText(getActivity(), "ERROR: Intersecting areas!", Toast.LENGTH_SHORT).show();
                        // Releasing the lock on failure allows another long press to try again.
                        requestPoiLock = false;
                    }
                });
            }
        }
    };

    /**
     * Keeping the area through the info bar: clearing both fields stops removeTempPoi from
     * deleting it later.
     */
    private InfoBarRequest.OnPoiSaveListener poiSaveListener = new InfoBarRequest.OnPoiSaveListener() {
        @Override
        public void onPoiSave() {
            hasTempRequestArea = false;
            tempRequestPoi = null;
        }
    };

    private boolean isUpdatePoi(LirePoi<?> poi) {
        // Compares type and id rather than identity, so a refreshed copy of the selected poi
        // counts as the same one.
        return selectedPoi != null && selectedPoi.type == poi.type && selectedPoi.getId().equals(poi.getId());
    }

    /**
     * Deselecting first resets the previous icon, so at most one poi shows the selected icon.
     */
    private void selectPoi(LirePoi<?> poi) {
        deselectPoi();
        poi.setIconSelected();
        selectedPoi = poi;
    }

    private void deselectPoi() {
        if(selectedPoi != null) {
            selectedPoi.setIconNormal();
            selectedPoi = null;
        }
    }

    /**
     * Hides the circle and marker on the map, then asks the backend to delete the area with no
     * listener, so nothing here reacts to the outcome of the delete.
     */
    private void removeTempPoi() {
        if(hasTempRequestArea) {
            tempRequestPoi.circle.setVisible(false);
            tempRequestPoi.marker.setVisible(false);
            RequestUtil.deleteRequestArea(tempRequestPoi.data.id, null);
            tempRequestPoi = null;
            hasTempRequestArea = false;
        }
    }

    /**
     * Each of these helpers leaves at most one info bar visible.
     */
    private void showRequestInfoBar() {
        infoBarBroadcast.setVisibility(View.GONE);
        infoBarRequest.setVisibility(View.VISIBLE);
    }

    private void showBroadcastInfoBar() {
        infoBarRequest.setVisibility(View.GONE);
        infoBarBroadcast.setVisibility(View.VISIBLE);
    }

    private void cancelInfoBars() {
        infoBarBroadcast.setVisibility(View.GONE);
        infoBarRequest.setVisibility(View.GONE);
    }

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mapFragment.refreshNow();
        }
    };

    private BroadcastsPoiProvider.OnStreamsCountChangeListener streamsCountChangeListener = new BroadcastsPoiProvider.OnStreamsCountChangeListener() {
        @Override
        public void onStreamsCountChange(StreamsCount streamsCount) {
            // Skips the update when the fragment has no activity, since getResources needs an
            // attached fragment.
            if(getActivity() != null) {
                switch (streamsCount.getState()) {
                    case EMPTY -> {
                        // EMPTY shows a bold zero count followed by the tail text, using only the
                        // first label.
                        streamsCountFirst.setText(Html.fromHtml("<b>" + getResources().getString(R.string.map_streams_count, 0) + "</b>" + getResources().getString(R.string.map_streams_count_tail)));
                        streamsCountFirstAnimator.start();
                    }
                    case ONLY_LIVE -> {
                        streamsCountFirst.setText(Html.fromHtml("<b>" + getResources().getString(R.string.map_live_streams_count, streamsCount.getLiveCount()) + "</b>" + getResources().getString(R.string.map_streams_count_tail)));
                        streamsCountFirstAnimator.start();
                    }
                    case ONLY_VOD -> {
                        streamsCountFirst.setText(Html.fromHtml("<b>" + getResources().getString(R.string.map_echoed_streams_count, streamsCount.getVodCount()) + "</b>" + getResources().getString(R.string.map_streams_count_tail)));
                        streamsCountFirstAnimator.start();
                    }
                    // BOTH puts live streams on the first label and echoed streams on the second,
                    // then starts the combined animation.
                    case BOTH -> {
                        streamsCountFirst.setText(Html.fromHtml("<b>" + getResources().getString(R.string.map_live_streams_count, streamsCount.getLiveCount()) + "</b>" + getResources().getString(R.string.map_streams_count_tail)));
                        streamsCountSecond.setText(Html.fromHtml("<b>" + getResources().getString(R.string.map_echoed_streams_count, streamsCount.getVodCount()) + "</b>" + getResources().getString(R.string.map_streams_count_tail)));
                        streamsCountBothAnimator.start();
                    }
                    default -> throw new NullPointerException("Unexpected StreamsCount State: " + streamsCount.getState());
                }
            }
        }
    };

}
