/*
 * A bound service that owns one ANGLLocationManager and exposes its controls to clients. Clients
 * bind, get the service through LocationServiceBinder, call startLocationService to connect, and
 * then start or stop updates or adjust requests. The getters pass through the manager's shared
 * location state, and getAddress turns the last geocoded address into a StreamAddress.
 */
package hu.dalvotra.android.lire.util;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import hu.dalvotra.android.lire.backend.dao.wrapped.StreamAddress;

public class BackgroudLocationService extends Service {

    /**
     * Both intervals are 15 s and use balanced power priority, but they apply only if no
     * ANGLLocationManager created its static default request earlier in the process.
     */
    private static final long GPS_INTERVAL = 15 * 1000;
    private static final long GPS_FASTEST_INTERVAL = 15 * 1000;

    /**
     * The binder hands the service instance itself back to clients in the same process.
     */
    private final IBinder binder = new LocationServiceBinder();
    private ANGLLocationManager locationManager;

    public class LocationServiceBinder extends Binder {
        public BackgroudLocationService getService() {
            return BackgroudLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        // Only start and stop check for a manager; the other methods rely on onCreate having run
        // before any client calls them.
        if (locationManager == null) {
            locationManager = new ANGLLocationManager(getApplicationContext(), LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, GPS_INTERVAL, GPS_FASTEST_INTERVAL);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Has no effect until startLocationService has connected the location client.
     */
    public void startRequestUpdate() {
        if (locationManager != null) {
            locationManager.startRequestingUpdates();
        }
    }

    public void stopRequestUpdate() {
        if (locationManager != null) {
            locationManager.stopRequestingUpdates();
        }
    }

    public void setLocationListener(LocationListener locationListener) {
        locationManager.setLocationListener(locationListener);
    }

    public void setLocationRequestParams(LocationRequest locationRequest) {
        locationManager.setLocationRequestParams(locationRequest);
    }

    public void setDefaultLocationRequestParams() {
        locationManager.setDefaultLocationRequestParams();
    }

    public void setInitialLocationRequestParams() {
        locationManager.setInitialLocationRequestParams();
    }

    public void lockInitialRequest() {
        locationManager.lockInitialRequest();
    }

    public void unlockInitialRequest() {
        locationManager.unlockInitialRequest();
    }

    public boolean isLocationConnected() {
        return locationManager.isLocationConnected();
    }

    public Location getLocation() {
        return locationManager.getLocation();
    }

    public StreamAddress getAddress() {
        Address address = locationManager.getAddress();
        // Maps street, feature, locality, admin and sub-admin area and country name into a
        // StreamAddress, passing null for two fields; with no geocoded address yet, it returns
        // null.
        return address != null ? new StreamAddress(address.getThoroughfare(), address.getFeatureName(), address.getLocality(), address.getAdminArea(), address.getSubAdminArea(), null, null, address.getCountryName()) : null;
    }

    public boolean isLocationAccurate() {
        return locationManager.isLocationAccurate();
    }

    public boolean isGPSEnabled() {
        return locationManager.isGPSEnabled();
    }

    /**
     * Must be called before updates can start, since it builds and connects the location client.
     */
    public void startLocationService() {
        locationManager.startManager();
    }

    public ANGLLocationManager.OnANGLLocationManagerConnectionListener getOuterConnectionListener() {
        return locationManager.getOuterConnectionListener();
    }

    public void setOuterConnectionListener(ANGLLocationManager.OnANGLLocationManagerConnectionListener outerConnectionListener) {
        locationManager.setOuterConnectionListener(outerConnectionListener);
    }
}
