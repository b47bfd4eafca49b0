package hu.dalvotra.android.lire.ui.core.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the POIs shown on the map.
 */
public class LirePoiContainer implements ILirePoiContainer {

    private List<LirePoi<?>> mPois;

    /**
     * The flag says an order exists; mSortedFor is the base location it was computed for.
     * sortByDistance reuses the existing order only for that same location.
     */
    protected boolean mIsSorted = false;
    private LatLng mSortedFor;

    public LirePoiContainer() {
        mPois = Collections.synchronizedList(new ArrayList<LirePoi<?>>());
    }

    /**
     * Add a POI to the map
     *
     * @param poi POI to be added
     */
    @Override
    public synchronized void addPoi(LirePoi<?> poi) {
        mPois.add(poi);

        if (mPois.size() > 1) {
            // Only set is as not sorted if we already have more items
            // otherwise it will remain sorted
            mIsSorted = false;
        }
    }

    /**
     * Remove the given POI from the layer.
     *
     * @param poi POI to be removed
     * @return True if the poi was removed
     */
    @Override
    public synchronized boolean removePoi(LirePoi<?> poi) {
        // Removal keeps the remaining order intact, so the sorted flag is left unchanged.
        return mPois.remove(poi);
    }

    /**
     * All lookups are linear scans, and the first match wins.
     */
    @Override
    public synchronized LirePoi<?> getPoiByMarker(Marker marker) {
        for (LirePoi<?> poi : mPois) {
            if (poi.marker != null && poi.marker.equals(marker)) {
                return poi;
            }
        }
        return null;
    }

    @Override
    public synchronized LirePoi<?> getPoiByMarkerOption(MarkerOptions markerOption) {
        for (LirePoi<?> poi : mPois) {
            if (poi.markerBuilder != null && poi.markerBuilder.equals(markerOption)) {
                return poi;
            }
        }
        return null;
    }

    @Override
    public synchronized LirePoi<?> getPoiByData(Object data) {
        for (LirePoi<?> poi : mPois) {
            if (poi.data != null && poi.data.equals(data)) {
                return poi;
            }
        }
        return null;
    }

    @Override
    public synchronized List<LirePoi<?>> getAllPoi() {
        // Returns the live synchronized list. Callers iterating it must synchronize on the list
        // themselves.
        return mPois;
    }

    @Override
    public synchronized LirePoi<?> get(int position) {
        return mPois.get(position);
    }

    @Override
    public synchronized int size() {
        return mPois.size();
    }

    /**
     * Collections.sort is stable, so POIs at equal distance keep their insertion order.
     */
    public synchronized void sortByDistance(LatLng baseLocation) {
        if (!mIsSorted || !baseLocation.equals(mSortedFor)) {
            Collections.sort(mPois, new DistanceComparator(baseLocation));
            mIsSorted = true;
            mSortedFor = baseLocation;
        }
    }

    public synchronized void sortByDistance(LirePoi<?> baseLocationPoi) {
        sortByDistance(baseLocationPoi.getPosition());
    }

    /**
     * The sorted order means the first STREAM or EVENT found is the closest one. Returns null when
     * none exists. The cast requires every STREAM or EVENT POI to be a LirePoiBroadcast.
     */
    public synchronized LirePoiBroadcast getClosestBroadcast(LatLng baseLocation) {
        sortByDistance(baseLocation);

        for (LirePoi<?> poi : mPois) {
            if (poi.type == LirePoi.PoiType.STREAM || poi.type == LirePoi.PoiType.EVENT) {
                return (LirePoiBroadcast) poi;
            }
        }
        return null;
    }

    public synchronized LirePoiBroadcast getClosestBroadcast(Location baseLocation) {
        LatLng pos = new LatLng(baseLocation.getLatitude(), baseLocation.getLongitude());
        return getClosestBroadcast(pos);
    }


    /**
     * Matches on both type and id, so a stream and a request with equal ids are not treated as the
     * same. Every stored POI must return a non-null getId().
     */
    public synchronized boolean hasPoiWithSameIdAndType(LirePoi<?> poi) {
        LirePoi.PoiType poiType = poi.type;
        Integer poiId = poi.getId();
        for (LirePoi<?> p : mPois) {
            if (p.type == poiType && p.getId().equals(poiId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized LirePoi<?> getPoiWithSameIdAndType(LirePoi<?> poi) {
        LirePoi.PoiType poiType = poi.type;
        Integer poiId = poi.getId();
        for (LirePoi<?> p : mPois) {
            if (p.type == poiType && p.getId().equals(poiId)) {
                return p;
            }
        }
        return null;
    }


    /**
     * Get all POIs within a given distance from a base location
     *
     * @param baseLocation        POI to base the search on
     * @param maxDistanceInMeters Max distance to include pois
     * @return List of POIs within maxDistance
     */
    @Override
    public synchronized List<LirePoi<?>> getAllUnderDistance(LirePoi<?> baseLocation, float maxDistanceInMeters) {
        return getAllUnderDistance(baseLocation.getPosition(), maxDistanceInMeters);
    }

    /**
     * Get all POIs within a given distance from a base location
     *
     * @param baseLocation        Location to base the search on
     * @param maxDistanceInMeters Max distance in meters to include pois
     * @return List of POIs within maxDistance
     */
    @Override
    public synchronized List<LirePoi<?>> getAllUnderDistance(LatLng baseLocation, float maxDistanceInMeters) {
        // Sorting first lets the loop stop at the first POI beyond the limit, because every later
        // one is farther. An empty container gives an empty list.
        sortByDistance(baseLocation);

        List<LirePoi<?>> selected = new ArrayList<LirePoi<?>>();

        for (LirePoi<?> poi : mPois) {
            float distance = poi.getDistanceFrom(baseLocation);
            if (distance <= maxDistanceInMeters) {
                selected.add(poi);
            } else {
                break;
            }
        }

        return selected;
    }

    @Override
    public synchronized void clear() {
        mPois.clear();
        mIsSorted = false;
    }
}
