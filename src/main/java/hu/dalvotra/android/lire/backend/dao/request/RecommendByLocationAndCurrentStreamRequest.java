/*
 * Request body with a stream id and a latitude and longitude pair.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class RecommendByLocationAndCurrentStreamRequest {
	@Key
	public Integer streamId;
	
	@Key
	public Double latitude;
	
	@Key
	public Double longitude;
}
