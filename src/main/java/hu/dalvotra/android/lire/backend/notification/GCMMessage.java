/*
 * Push payload fields read by GCMHelper.parseMessage, plus the known values of the type key that
 * GCMHelper matches against.
 */
package hu.dalvotra.android.lire.backend.notification;

public class GCMMessage {
	/**
	 * TYPE_STREAM_STOP and TYPE_ECHO_RECEIVED have no branch in GCMHelper, so messages of these
	 * types get no destination activity and no extras.
	 */
	public static final String TYPE_STREAM_STOP = "stream_stop";
	public static final String TYPE_ECHO_RECEIVED = "echo_received";
	public static final String TYPE_AREA = "area";
	public static final String TYPE_FOLLOWED_BROADCAST = "followed_broadcast";
	public static final String TYPE_FOLLOWED_ECHO = "followed_echo";
	public static final String TYPE_REPORTER = "reporter";
	public static final String TYPE_APP_MESSAGE = "app_message";
	public static final String TYPE_NEW_USER_FRIEND = "new_user_friend";
	public static final String TYPE_TOPUSER_BROADCAST = "topuser_broadcast";
	
	
	public String message;
	public String streamId;
	public String type;
	public String areaId;
	public String userId;
}
