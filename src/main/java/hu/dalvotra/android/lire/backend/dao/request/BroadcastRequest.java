/*
 * Request body for a broadcast: its id, name, stream address and preview, device data,
 * coordinates, and flags for uploading to YouTube and for restricting it.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.dao.wrapped.StreamAddress;
import hu.dalvotra.android.lire.backend.rest.core.Key;

public class BroadcastRequest {
	@Key
	public Integer id;
	
	@Key
	public String name;
	
	@Key
	public StreamAddress address;
	
	@Key
	public String preview;
	
	@Key
	public DeviceInfoRequest clientData;
	
	@Key
	public Double latitude;
	
	@Key
	public Double longitude;
	
	@Key
	public Boolean uploadToYouTube;
	
	@Key
	public Boolean restricted;
}
