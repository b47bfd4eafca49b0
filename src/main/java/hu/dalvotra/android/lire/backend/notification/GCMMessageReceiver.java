/*
 * Broadcast receiver for incoming push messages: it parses the intent extras into a GCMMessage,
 * logs its type and hands it to NotificationUtil.showGCMNotification.
 */
package hu.dalvotra.android.lire.backend.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import hu.dalvotra.android.lire.util.NotificationUtil;

public class GCMMessageReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d(this.getClass().getName(), "GCM Notification arrived!");
		
		GCMMessage msg = GCMHelper.parseMessage(extras);
		Log.d(this.getClass().getName(), "GCM Message type: " + msg.type);
		
		NotificationUtil.showGCMNotification(ctx, msg);
		
		// RESULT_OK is reported once the notification call returns; all work happens synchronously
		// inside onReceive.
		setResultCode(Activity.RESULT_OK);		
	}

}
