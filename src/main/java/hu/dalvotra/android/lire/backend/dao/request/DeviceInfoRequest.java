/*
 * Device data for requests. Each instance fills in client type Android, device name, OS version
 * and build number from the application when it is created, and leaves `networkType` for the
 * caller to set.
 */
package hu.dalvotra.android.lire.backend.dao.request;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.backend.rest.core.Key;

import java.io.Serializable;

public class DeviceInfoRequest implements Serializable {
	/**
	 * These codes make Android 1 and iOS 2, unlike `DeviceRequest`, where Android is 0.
	 */
	public static final int CLIENT_TYPE_IOS 		= 2;
	public static final int CLIENT_TYPE_ANDROID 	= 1;
	
	@Key 
	public Integer clientType = CLIENT_TYPE_ANDROID;
	
	@Key
	public String deviceType = LireApplication.getDeviceName();
	
	@Key
	public String osVersion = LireApplication.getOSVersion();
	
	@Key
	public String networkType;
	
	@Key
	public Integer buildNumber = LireApplication.BUILD_NUMBER;
}
