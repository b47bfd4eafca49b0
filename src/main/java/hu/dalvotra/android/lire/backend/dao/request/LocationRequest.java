/*
 * Request body carrying a single latitude and longitude pair.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class LocationRequest {
	@Key 
	public Double latitude;
	
	@Key
	public Double longitude;
}
