/*
 * Providers call it just before adding or removing a POI.
 */
package hu.dalvotra.android.lire.ui.core.map;

public interface OnPoiChangedListener {
	
	public void onPOIReleased(LirePoi<?> poi);
	
	public void onPOIDisappeared(LirePoi<?> poi);

}
