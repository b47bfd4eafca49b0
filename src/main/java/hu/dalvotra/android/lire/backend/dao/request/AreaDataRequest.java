/*
 * Request body describing an area by its center latitude, longitude and a radius.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class AreaDataRequest {
	@Key
	public Double centerLatitude;
	@Key
	public Double centerLongitude;
	@Key
	public Integer radius;
}
