/*
 * Request body that pairs a device id with a notification id. The client type defaults to Android,
 * coded 0 here.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.backend.rest.core.Key;

public class DeviceRequest {
	public static final int CLIENT_ANDROID 	= 0;
	public static final int CLIENT_IOS 		= 1;
	
	@Key
	public Integer clientType = CLIENT_ANDROID;
	
	@Key 
	public String deviceId;
	
	@Key
	public String notificationId;
}
