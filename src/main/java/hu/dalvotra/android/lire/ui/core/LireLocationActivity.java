package hu.dalvotra.android.lire.ui.core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import hu.dalvotra.android.lire.backend.dao.wrapped.StreamAddress;
import hu.dalvotra.android.lire.util.ANGLLocationManager;
import hu.dalvotra.android.lire.util.BackgroudLocationService;
import hu.dalvotra.android.lire.util.SettingsUtil;

/**
 * bgLocationService is static, so every instance of this activity shares one service reference.
 * Each instance binds the service itself and unbinds it when destroyed, so the service lives while
 * any of them does.
 */
public class LireLocationActivity extends LirePlayServiceActivity implements ANGLLocationManager.OnANGLLocationManagerConnectionListener{
	private static BackgroudLocationService bgLocationService;
	private boolean isBound = false;
	
	protected android.content.ServiceConnection bgLocationConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bgLocationService.stopRequestUpdate();
			bgLocationService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The listener is set before startLocationService so that connection callbacks reach
			// this activity (onLocationConnected / onLocationConnectionFailed).
			bgLocationService = ((BackgroudLocationService.LocationServiceBinder)service).getService();
			bgLocationService.setOuterConnectionListener(LireLocationActivity.this);
			bgLocationService.startLocationService();
			bgLocationService.startRequestUpdate();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous. Until onServiceConnected runs, the wrappers below do nothing,
		// and the getters return false or null.
		if(hasPlayService()){
			startBackgroudLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(bgLocationService != null){
			// This restarts the updates that onPause stopped. It is skipped while the service is
			// still unbound, because onServiceConnected starts them itself.
			bgLocationService.startRequestUpdate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(bgLocationService != null){
			bgLocationService.stopRequestUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		if(isBound){
			unbindService(bgLocationConnection);
			isBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Sets a new listener for location report
	 * @param listener
	 */
	public void setLocationListener(LocationListener listener){
		if(bgLocationService != null){
			bgLocationService.setLocationListener(listener);
		}
	}
	
	/**
	 * Sets specific location report frequency
	 * @param request
	 */
	public void setLocationRequestParams(LocationRequest request){
		if(bgLocationService != null){
			bgLocationService.setLocationRequestParams(request);
		}
	}
	
	/**
	 * Sets LireLocationActivity - default location report frequency
	 */
	public void setDefaultLocationRequestParams(){
		if(bgLocationService != null){
			bgLocationService.setDefaultLocationRequestParams();
		}
	}
	
	/**
	 * Sets initial location request params
	 */
	public void setInitialLocationRequestParams(){
		if(bgLocationService != null){
			bgLocationService.setInitialLocationRequestParams();
		}
	}
	
	/**
	 * Location requests will be locked so only get inital location will be possible
	 */
	public void lockInitialRequest(){
		if(bgLocationService != null){
			bgLocationService.lockInitialRequest();
		}
	}
	
	/**
	 * Location request lock will be removed
	 */
	public void unlockInitialRequest(){
		if(bgLocationService != null){
			bgLocationService.unlockInitialRequest();
		}
	}

	public boolean isLocationConnected(){
		return bgLocationService != null ? bgLocationService.isLocationConnected() : false;
	}

	public Location getLocation(){
		// Returns null when no service is bound, so callers must handle null.
		return bgLocationService != null ? bgLocationService.getLocation() : null;
	}

	public StreamAddress getAddress(){
		return bgLocationService != null ? bgLocationService.getAddress() : null;
	}

	public boolean isLocationAccurate(){
		return bgLocationService != null ? bgLocationService.isLocationAccurate() : false;
	}

	public boolean isGPSEnabled(){
		return ANGLLocationManager.isGPSEnabled(this);
	}

	@Override
	public void onLocationConnected() {}

	@Override
	public void onLocationConnectionFailed() {}
	
	@Override
	protected void onPlayServiceErrorFixed() {
		super.onPlayServiceErrorFixed();
		// This retries binding once Play Services become usable, since onCreate skipped it when
		// hasPlayService() was false.
		if(bgLocationService == null){
			startBackgroudLocation();
		}
	}
	
	/**
	 * Binds the background location service if this activity hasn't bound it yet
	 */
	private void startBackgroudLocation(){
		if(!isBound){
			isBound = bindService(new Intent(this, BackgroudLocationService.class), bgLocationConnection, BIND_AUTO_CREATE);
		}
	}
	
	private void stopBackgroundLocation(){
		if(bgLocationService != null){
			bgLocationService.stopRequestUpdate();
		}
	}
	
	/**
	 * Stops listening based on user's settings
	 */
	@Override
	protected void appGoesBackground() {
		if(bgLocationService != null){
			if(!SettingsUtil.isReporterEnabled()){
				stopBackgroundLocation();
			}
			else {
				bgLocationService.startRequestUpdate();
			}
		}
		// When the reporter setting is on, updates are restarted here, after onPause has stopped
		// them. Location keeps flowing while the app is in the background.
		super.appGoesBackground();
	}
	
	@Override
	protected void appGoesForeground() {
		// This is a no-op once this activity has bound the service. It binds when onCreate could
		// not.
		startBackgroudLocation();
		super.appGoesForeground();
	}
}
