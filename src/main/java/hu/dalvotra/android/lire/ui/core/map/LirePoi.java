/*
 * Map point of interest that pairs a response object of type T with its marker options, the marker
 * later built from them, and a normal and a selected icon. Position is read only from
 * markerBuilder, so every distance method depends on it being set. Distances are in meters,
 * computed with Android's Location.distanceBetween.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class LirePoi<T> {

	public static enum PoiType {
		STREAM, EVENT, REQUEST
	}

	public PoiType type;

	public T data;

	public BitmapDescriptor icon;
	public BitmapDescriptor iconSelected;

	public Marker marker;
	public MarkerOptions markerBuilder;

	/**
	 * Does nothing until a marker has been created from markerBuilder or while no selected icon is
	 * set.
	 */
	public void setIconSelected() {
		if (marker != null && iconSelected != null) {
			marker.setIcon(iconSelected);
		}
	}

	public void setIconNormal() {
		if (marker != null && icon != null) {
			marker.setIcon(icon);
		}
	}

	/**
	 * Throws IllegalArgumentException when markerBuilder is null.
	 */
	public LatLng getPosition() {
		if (markerBuilder == null) {
			throw new IllegalArgumentException("There is no location in POI!");
		}
		return markerBuilder.getPosition();
	}

	public abstract Integer getId();

	public float getDistanceBetween(LirePoi<?> lirePoi) {
		return getDistanceFrom(lirePoi.getPosition());
	}

	public float getDistanceFrom(LatLng otherLocation) {
		double latVal1 = getPosition().latitude;
		double latVal2 = otherLocation.latitude;
		double lonVal1 = getPosition().longitude;
		double lonVal2 = otherLocation.longitude;

		// distanceBetween writes the distance into res[0], so an array of length one is enough.
		float[] res = new float[1];
		Location.distanceBetween(latVal1, lonVal1, latVal2, lonVal2, res);
		return res[0];
	}

	/**
	 * A null type makes both this and isRequest return false.
	 */
	public boolean isBroadcast() {
		return type == PoiType.STREAM || type == PoiType.EVENT;
	}

	public boolean isRequest() {
		return type == PoiType.REQUEST;
	}
}
