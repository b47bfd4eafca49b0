/*
 * A map fragment that keeps its points of interest in a container, in step with the markers and
 * circles drawn on the Google map. addPoi waits for the map, draws the point's marker (plus a
 * circle for area requests), then stores the point and notifies the added listener. removePoi
 * posts to the main thread and removes the point from the container. Only if the point was there
 * does it take its shapes off the map and notify the removed listener. Both methods throw when the
 * fragment has no activity.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class LireBaseMapFragment extends MapFragment {
    protected LirePoiContainer poiContainer;
    protected LirePoiProviders poiProviders;

    protected OnPoiAddedListener poiAddedListener;
    protected OnPoiRemovedListener poiRemovedListener;

    protected static final long POI_BOUNCEIN_DURATION = 1200L;
    protected static final long POI_FLYAWAY_DURATION = 1200L;

    public interface OnPoiAddedListener{
        public void onPoiAdded(LirePoi<?> poi);
    }

    public interface OnPoiRemovedListener{
        public void onPoiRemoved(LirePoi<?> poi);
    }

    public LireBaseMapFragment() {
        super ();
        poiContainer = new LirePoiContainer();
    }

    public void setOnPoiAddedListener(OnPoiAddedListener listener){
        poiAddedListener = listener;
    }

    public void setOnPoiRemovedListener(OnPoiRemovedListener listener){
        poiRemovedListener = listener;
    }

    public void addPoi(final LirePoi<?> poi){
        if (getActivity() == null){
            throw new IllegalStateException("There's no activity for this fragment!");
        }

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The marker and circle handles are kept on the point, so removePoi and the info
                // bars can hide or change them later.
                poi.marker = googleMap.addMarker(poi.markerBuilder);
                if (poi.type == LirePoi.PoiType.REQUEST){
                    ((LirePoiRequest)poi).circle = googleMap.addCircle(((LirePoiRequest)poi).circleOptions);
                }
                // The point is stored only after it is drawn, so a point the container holds
                // already has its marker set.
                poiContainer.addPoi(poi);

                if (poiAddedListener != null){
                    poiAddedListener.onPoiAdded(poi);
                }
            }
        });
    }

    public void removePoi(final LirePoi<?> poi) {
        if (getActivity() == null){
            throw new IllegalStateException("There's no activity for this fragment!");
        }

        // Posting runs the removal on the UI thread even when removePoi is called from another
        // thread, after the main-thread work already queued.
        Handler mainHandler = new Handler(getActivity().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Points that are not in the container are skipped, so removing the same point
                // twice removes its shapes and notifies only once.
                if (poiContainer.removePoi(poi)){
                    if (poi.marker != null){
                        poi.marker.remove();
                    }
                    if (poi.type == LirePoi.PoiType.REQUEST) {
                        if (((LirePoiRequest)poi).circle != null) {
                            ((LirePoiRequest)poi).circle.remove();
                        }
                    }
                    if (poiRemovedListener != null) {
                        poiRemovedListener.onPoiRemoved(poi);
                    }
                }
            }
        });
    }
}
