/*
 * Contract for a collection of map points of interest. It covers adding and removing points,
 * indexed and full access, lookup by attached data, marker or marker options, and filtering by
 * distance from a position or from another point. removePoi reports whether a point was removed,
 * and the map fragment relies on that result.
 */
package hu.dalvotra.android.lire.ui.core.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public interface ILirePoiContainer {
    public void addPoi(LirePoi<?> poi);
    public void clear();
    public LirePoi<?> get(int index);
    public List<LirePoi<?>> getAllPoi();
    public List<LirePoi<?>> getAllUnderDistance(LatLng location, float distance);
    public List<LirePoi<?>> getAllUnderDistance(LirePoi<?> location, float distance);
    public LirePoi<?> getPoiByData(Object data);
    public LirePoi<?> getPoiByMarker(Marker marker);
    public LirePoi<?> getPoiByMarkerOption(MarkerOptions markerOption);
    public boolean removePoi(LirePoi<?> poi);
    public int size();
}
