/*
 * Manages this device's push registration and turns incoming push payloads into notification
 * targets. activateGCM checks the stored id and version pair, and only when it is missing or stale
 * does it register with GCM off the main thread and report the id with the device id to the
 * backend. The pair is saved only after the backend accepts it. deactivateGCM clears the pair and
 * unregisters. parseMessage builds a GCMMessage from a payload Bundle, and the
 * getNotification*ByType methods map it to a title, destination activity and extras.
 */
package hu.dalvotra.android.lire.backend.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.backend.authentication.AuthenticationUtil;
import hu.dalvotra.android.lire.backend.dao.request.DeviceRequest;
import hu.dalvotra.android.lire.backend.dao.response.StreamDataResponse;
import hu.dalvotra.android.lire.backend.rest.core.RestCallFinishListener;
import hu.dalvotra.android.lire.ui.activity.BrowseActivity;
import hu.dalvotra.android.lire.ui.activity.PlayerActivity;
import hu.dalvotra.android.lire.ui.activity.ProfileActivity;
import hu.dalvotra.android.lire.ui.core.LireActivity;

import java.io.IOException;

public class GCMHelper {

	/**
	 * These are the preference keys for the stored pair; both are written only through
	 * saveRegistration.
	 */
	private static final String PREF_KEY_GCM_REG_ID = "GCM_REG_ID";
	private static final String PREF_KEY_GCM_REG_VERSION = "GCM_REG_VERSION";
	/**
	 * This flag is set to true in every non-null bundle that getNotificationExtraByType returns.
	 */
	public static final String EXTRA_KEY_FROM_NOTIFICATION = "FROM_NOTIFICATION";

	public static void activateGCM(final Context ctx, final RestCallFinishListener listener) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
		
		String regid = getRegistrationId(ctx);
		
		// When a current id is already stored, nothing is done and listener is never called; it
		// hears back only after a registration attempt.
		if(regid.isEmpty() == true){
			registerInBackground(gcm, ctx, listener);
		}
		
	}
	
	
	
	
	private static String getRegistrationId(Context ctx){
		String registrationId = LireApplication.getPreferences(PREF_KEY_GCM_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GCM Registration", "Registration not found.");
			return "";
		}
		
		// An id saved under another app version is treated as absent, which forces a fresh
		// registration after an update; for example, a stored 5 against a current 6 returns an
		// empty string.
		int registeredVersion = LireApplication.getPreferences(PREF_KEY_GCM_REG_VERSION, Integer.MIN_VALUE);
		int currentVersion = LireApplication.getCurrentVersion(ctx);
		
		if(registeredVersion != currentVersion){
			Log.i("GCM Registration", "App version changed.");
			return "";
		}
		
		return registrationId;
	}

	
	public static void deactivateGCM(Context ctx){
		// The stored pair is cleared before the unregister call, so the next activateGCM registers
		// again even if unregistering fails.
		saveRegistration("", Integer.MIN_VALUE);
		unregisterInBackground(ctx);
	}

	
	/**
	 * Runs off the main thread because gcm.register blocks. Every failure path clears the stored
	 * pair before throwing or reporting, so no stale id survives.
	 */
	private static void registerInBackground(final GoogleCloudMessaging gcm, final Context ctx, final RestCallFinishListener listener) {
	     new AsyncTask<Void, Void, Void>() {
	         @Override
	         protected Void doInBackground(Void... params) {
	        	String regId = null;	
	        	
	        	String googleProjectNumber = ctx.getResources().getString(R.string.app_google_project_numb);
	        	if(googleProjectNumber == null){

	        		saveRegistration("", Integer.MIN_VALUE);
	        		// A throw from doInBackground produces no listener callback; only the
	        		// IOException and the backend outcomes reach listener.
	        		throw new NullPointerException("Google Project Number is NULL!");
	        	}
	        	
	        	
	 			try {
	 				regId = gcm.register(googleProjectNumber);
	 			} catch (final IOException e) {
	 				e.printStackTrace();
	 				saveRegistration("", Integer.MIN_VALUE);
	 				// Handed to the listener on the main thread, as the server call's result is.
	 				if(listener != null){
	 					new Handler(Looper.getMainLooper()).post(new Runnable() {
	 						@Override
	 						public void run() {
	 							listener.onException(e);
	 						}
	 					});
	 				}
	 				// After a failed GCM registration the method returns without contacting the
	 				// backend.
	 				return null;
	 			}
	         
	 			if(regId == null){
	 				saveRegistration("", Integer.MIN_VALUE);
	 				throw new NullPointerException("GCM doesn't give registration id!");
	 			}
	 			
	 			String deviceId = LireApplication.getDeviceId(ctx);
	 			if(deviceId == null){
	 				saveRegistration("", Integer.MIN_VALUE);
	 				throw new NullPointerException("Device ID is null!");
	 			}

	 			// The request tells the backend which push id belongs to this device id.
	 			final DeviceRequest deviceReq = new DeviceRequest();
	 			deviceReq.deviceId = deviceId;
	 			deviceReq.notificationId = regId;
	 			
	 			RestCallFinishListener registerListener = new RestCallFinishListener() {
	 				@Override
	 				public void onFinish(Object result) {

	 					// Only a successful backend call persists the id, tagged with the current
	 					// app version so that getRegistrationId accepts it until the version
	 					// changes.
	 					saveRegistration(deviceReq.notificationId, LireApplication.getCurrentVersion(ctx));	 	
	 					if(listener != null){
	 						listener.onFinish(result);
	 					}
	 				}
					@Override
					public void onException(Exception e) {
	 			
						// A rejected device registration leaves nothing stored, so the next
						// activateGCM tries again.
						saveRegistration("", Integer.MIN_VALUE);
						if(listener != null){
							listener.onException(e);
						}
					}
	 			};
	 			
	 			
	 			AuthenticationUtil.registerDevice(deviceReq, registerListener);
				return null;
	         }
	     }.execute();
	}
	

	private static void unregisterInBackground(final Context context) {
	     new AsyncTask<Void, Void, Void>() {
	         @Override
	         protected Void doInBackground(Void... params) {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			try {
				// Errors are only printed; local state was already cleared by deactivateGCM.
				gcm.unregister();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
	         }
	     }.execute();
	}
	
	
	/**
	 * Id and version are written together; getRegistrationId reads them as one pair.
	 */
	private static void saveRegistration(String registrationId, int version){
		LireApplication.savePreferences(PREF_KEY_GCM_REG_ID, registrationId);
		LireApplication.savePreferences(PREF_KEY_GCM_REG_VERSION, version);
	}
	
	
	
	/**
	 * Copies the five string keys from the payload, and absent keys become null. Returns null only
	 * for a null Bundle.
	 */
	public static GCMMessage parseMessage(Bundle extras){
		if (extras == null) {
			return null;
		}
		GCMMessage msg = new GCMMessage();
		msg.message = extras.getString("message");
		msg.streamId = extras.getString("streamId");
		msg.type = extras.getString("type");
		msg.areaId = extras.getString("areaId");
		msg.userId = extras.getString("userId");
		
		return msg;
	}
	
	/**
	 * Every type gets the app name; msgType is not consulted.
	 */
	public static String getNotificationTitleByType(Context ctx, String msgType) {
		 return ctx.getString(R.string.app_name);
	}
	
	/**
	 * Returns null for a null type and for types without a branch, such as stream_stop or
	 * echo_received. Stream-related types open PlayerActivity, new_user_friend opens
	 * ProfileActivity and app_message opens BrowseActivity.
	 */
	public static Class<? extends LireActivity> getNotificationActivityByType(Context ctx, String msgType) {
		Class<? extends LireActivity> destClass = null;
		if (msgType != null) {
			if (msgType.equals(GCMMessage.TYPE_AREA)) {
				destClass =  PlayerActivity.class;
			} else if (msgType.equals(GCMMessage.TYPE_FOLLOWED_BROADCAST)) {
				destClass =  PlayerActivity.class;
			} else if (msgType.equals(GCMMessage.TYPE_FOLLOWED_ECHO)) {
				destClass =  PlayerActivity.class;
			} else if (msgType.equals(GCMMessage.TYPE_REPORTER)) {
				destClass =  PlayerActivity.class;
			} else if (msgType.equals(GCMMessage.TYPE_APP_MESSAGE)) {
				destClass =  BrowseActivity.class;
			} else if (msgType.equals(GCMMessage.TYPE_NEW_USER_FRIEND)) {
				destClass =  ProfileActivity.class;
			} else if (msgType.equals(GCMMessage.TYPE_TOPUSER_BROADCAST)) {
				destClass =  PlayerActivity.class;
			}
		 }
		
		return destClass;
	}
	
	/**
	 * Returns null for an empty or unknown type and for types that carry no extras, such as
	 * app_message.
	 */
	public static Bundle getNotificationExtraByType(Context ctx, GCMMessage msg) {
		Bundle extra = null;
		if (msg == null || msg.type == null || msg.type.equals("")) {
			return extra;
		}
		
		extra = new Bundle();
		extra.putBoolean(EXTRA_KEY_FROM_NOTIFICATION, true);
		if ( GCMMessage.TYPE_FOLLOWED_BROADCAST.equals(msg.type) || 
			 GCMMessage.TYPE_AREA.equals(msg.type) ||
			 GCMMessage.TYPE_FOLLOWED_ECHO.equals(msg.type) || 
			 GCMMessage.TYPE_REPORTER.equals(msg.type) ||
			 GCMMessage.TYPE_TOPUSER_BROADCAST.equals(msg.type)) {
			StreamDataResponse streamData = new StreamDataResponse();
			// streamId must be a decimal integer string: "42" gives id 42, while null or "abc"
			// makes Integer.valueOf throw NumberFormatException. Only id is filled; the other
			// fields keep their defaults.
			streamData.id = Integer.valueOf(msg.streamId).intValue();
			extra.putSerializable(PlayerActivity.STREAM_DATA, streamData);
			
			if (GCMMessage.TYPE_TOPUSER_BROADCAST.equals(msg.type)) {
				extra.putBoolean(PlayerActivity.EXTRA_KEY_TOPUSER_STREAM, true);
			}
			
			return extra;
		} else if ( GCMMessage.TYPE_NEW_USER_FRIEND.equals(msg.type) ) {
			// userId has the same numeric requirement as streamId above.
			extra.putInt(ProfileActivity.USER_ID, Integer.valueOf(msg.userId).intValue());
			return extra;
		}
		
		return null;
	}
	
	
}
