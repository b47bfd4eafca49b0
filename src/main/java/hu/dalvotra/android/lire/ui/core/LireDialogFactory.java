/*
 * Static helpers that build alert dialogs. showExceptionDialog does nothing for a null activity;
 * in non-debug builds it only reports the exception through AnalyticsUtil, and only in debug mode
 * does it show an alert with the exception's message and class name. showSimpleAlertDialog shows a
 * cancelable alert with one button. It posts the show call to the main looper so it can be called
 * from any thread, and it routes both cancelling and the button to the same cancel listener.
 */
package hu.dalvotra.android.lire.ui.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import hu.dalvotra.android.lire.LireApplication;
import hu.dalvotra.android.lire.R;
import hu.dalvotra.android.lire.util.AnalyticsUtil;

public class LireDialogFactory {

	public static void showExceptionDialog(Activity activity, Exception e, DialogInterface.OnClickListener cancelListener) {
		if (activity != null) {
			if (!LireApplication.DEBUG_MODE) {
				AnalyticsUtil.sendException(activity, "", e);
			} else {
				// The template receives the exception message first, then the simple class name.
				String message = String.format( activity.getResources().getString( R.string.exception_dialog_message_template ), e.getMessage(), e.getClass().getSimpleName() );

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity );
				dialogBuilder.setIcon( android.R.drawable.ic_dialog_alert ).setTitle( R.string.exception_dialog_title )
						.setMessage( message ).setCancelable( true ).setNegativeButton( R.string.exception_dialog_cancel, cancelListener );

				AlertDialog exceptionDialog = dialogBuilder.create();
				exceptionDialog.show();
			}
		}
	}
	
	public static void showInviteDialog( Context context, int message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener ) {
	}
	
	/**
	 * A null context shows nothing; the message is a string resource id.
	 */
	public static void showSimpleAlertDialog( Context context, int messageId, final DialogInterface.OnCancelListener cancelListener ) {
        if( context != null ) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( context );
            dialogBuilder.setIcon( android.R.drawable.ic_dialog_alert ).setMessage( messageId ).setCancelable( true )
                    .setOnCancelListener( cancelListener )
                    .setNegativeButton( R.string.exception_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            // The button calls the listener the way a cancel would, so callers
                            // handle one callback; a null listener is allowed.
                            if( cancelListener != null ) {
                                cancelListener.onCancel( dialog );
                            }
                        }
                    } );
            
            // the dialog is always created and shown on the main thread
            new Handler( Looper.getMainLooper() ).post( new Runnable() {
                
                @Override
                public void run() {
                    dialogBuilder.create().show();
                }
            } );
        }
	}
}
