/*
 * Point of interest for a request area. It wraps an AreaDataResponse as type REQUEST, with request
 * icons, a marker at the area centre and a circle outline of the area's radius. The marker and
 * circle options share one centre position. The circle field is not created here and stays null
 * until something builds it from circleOptions.
 */
package hu.dalvotra.android.lire.ui.core.map;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.dao.response.AreaDataResponse;

public class LirePoiRequest extends LirePoi<AreaDataResponse> {
	
	public Circle circle;
	public CircleOptions circleOptions;

	/**
	 * Constructor. Just give the AreaDataResponse as parameter.
	 * @param areaData
	 */
	public LirePoiRequest(Context context, AreaDataResponse areaData) {
		this.type = PoiType.REQUEST;
		
		this.icon = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getRequestMarkerIcon(context));
		this.iconSelected = BitmapDescriptorFactory.fromBitmap(MarkerIconUtil.getRequestMarkerSelectedIcon(context));
		
		LatLng position = new LatLng(areaData.centerLatitude, areaData.centerLongitude);
		
		this.markerBuilder = new MarkerOptions()
		.position(position)
		.icon(icon)
		.title(areaData.name);
		
		
		// intValue drops any fractional part before the value becomes the circle radius in meters.
		// The outline colour comes from the map_request_area colour resource.
		this.circleOptions = new CircleOptions()
		.center(position)
		.radius(areaData.radius.intValue())
		.strokeWidth(3f)
		.strokeColor(context.getResources().getColor(R.color.map_request_area));
		
		this.data = areaData;
	}

	@Override
	public Integer getId() {
		return this.data.id;
	}
}
