/*
 * Orders points of interest by straight-line distance from a fixed base position, nearest first.
 * The base is read once at construction, either from a LatLng or from another point's position.
 * Each comparison computes both distances in meters through Location.distanceBetween.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class DistanceComparator implements Comparator<LirePoi<?>> {

    private LatLng mBasePoint;

    public DistanceComparator(LirePoi<?> basePoint) {
        this.mBasePoint = basePoint.getPosition();
    }

    public DistanceComparator(LatLng basePoint) {
        this.mBasePoint = basePoint;
    }

    /**
     * @return shorter distance comes first
     */
    @Override
    public int compare(LirePoi<?> lhs, LirePoi<?> rhs) {

        float d1 = getDistanceFromBase(lhs);
        float d2 = getDistanceFromBase(rhs);

        // A three-way float comparison: equal distances return 0.
        return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
    }

    protected float getDistanceFromBase(LirePoi<?> poi){
        double latVal1 = mBasePoint.latitude;
        double latVal2 = poi.getPosition().latitude;
        double lonVal1 = mBasePoint.longitude;
        double lonVal2 = poi.getPosition().longitude;
        // distanceBetween writes the distance into the first slot of the array it is given.
        float[] res = new float[1];
        Location.distanceBetween(latVal1, lonVal1, latVal2, lonVal2, res);

        return res[0];
    }
}
