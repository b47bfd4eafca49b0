/*
 * Tracks the device location through the Google Play services fused location API, geocodes each
 * fix in the background, and reports every new position to the backend through UserUtil.
 * startManager builds one process-wide GoogleApiClient and connects it; on connection, a fast
 * high-accuracy initial request is used when no cached fix exists, and otherwise the configured
 * default request. The first fix then switches updates to the default request unless the initial
 * request is locked. The client, both requests, the last location and the last address are static,
 * so every instance shares them, while the listeners, flags and retry counter belong to each
 * instance.
 */
package hu.dalvotra.android.lire.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import hu.dalvotra.android.lire.backend.UserUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ANGLLocationManager {

    /**
     * Callbacks for the wrapping code: success is reported on every connection and when
     * startManager finds the client already connected; failure is reported only once the retries
     * are used up.
     */
    public interface OnANGLLocationManagerConnectionListener {
        void onLocationConnected();

        void onLocationConnectionFailed();
    }

    /**
     * Accuracy is in meters, so isLocationAccurate holds only for fixes whose reported radius is
     * strictly below 25 m.
     */
    private static final float ACCURACY_RANGE_THRESHOLD = 25f;
    /**
     * Number of reconnect attempts after a failure or suspension before onLocationConnectionFailed
     * is called.
     */
    private static final int MAX_CONNECTION_RETRY = 5;
    /**
     * The initial request uses high accuracy with a 1 s interval and a 200 ms fastest interval, to
     * get a first fix quickly.
     */
    private static final int INITIAL_REQUEST_INTERVAL_MILLIS = 1000;
    private static final int INITIAL_REQUEST_FASTEST_INTERVAL_MILLIS = 200;
    /**
     * The static requests are created only while still null, so the priority and intervals of the
     * first constructed instance are kept by every later instance in the process.
     */
    private static LocationRequest defaultLocationRequest;
    private static GoogleApiClient locationApiClient;
    private static LocationRequest initialLocationRequest;
    private static Location myLocation;
    private static Address address;
    private Context appContext;
    private int priority;
    private long gpsInterval;
    private long gpsFastestInterval;
    private int connectionRetryCounter = 0;
    /**
     * True while the fast initial request is active; the first non-null fix then switches back to
     * the default request.
     */
    private boolean isInitialRequest = false;
    /**
     * When set, the initial request stays active after fixes arrive instead of being replaced by
     * the default request.
     */
    private boolean isInitialRequestLocked = false;
    private OnANGLLocationManagerConnectionListener outerConnectionListener;
    private LocationListener outerLocationListener;
    private GoogleApiClient.ConnectionCallbacks connectionCallback = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnectionSuspended(int i) {
            // A suspension is handled like a failure and uses the same retry budget.
            retryConnection();
        }

        @Override
        public void onConnected(Bundle bundle) {
            // A successful connection restores the full retry budget for later failures.
            connectionRetryCounter = 0;
            myLocation = LocationServices.FusedLocationApi.getLastLocation(locationApiClient);
            // Without a cached fix the fast initial request is used; with one, the default request
            // is used right away.
            if (myLocation == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, initialLocationRequest, locationListener);
                isInitialRequest = true;
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, defaultLocationRequest, locationListener);
                isInitialRequest = false;
            }
            if (outerConnectionListener != null) {
                outerConnectionListener.onLocationConnected();
            }
        }
    };
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            retryConnection();
        }
    };
    /**
     * Each fix is handled in this order: the request may switch, the fix is stored, an async
     * geocode and backend report are started, then the outer listener is called at once without
     * waiting for the geocode.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location newLocation) {
            // After the first fix, fall back from the fast initial request to the default one unless locked
            if (isInitialRequest && newLocation != null && !isInitialRequestLocked) {
                // Requesting updates again with the same listener replaces its current request, so
                // this moves updates from the initial to the default request.
                LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, defaultLocationRequest, locationListener);
                isInitialRequest = false;
            }
            myLocation = newLocation;

            // Geocoding is a blocking lookup, so it runs in an AsyncTask and its result comes back
            // on the main thread in onPostExecute.
            new AsyncTask<Location, Void, String>() {

                @Override
                protected String doInBackground(Location... locations) {
                    String countryCode = null;

                    if (locations[0] != null) {
                        Location location = locations[0];
                        Geocoder geocoder = new Geocoder(appContext);
                        try {
                            // Only the nearest single match is asked for.
                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addresses != null && !addresses.isEmpty()) {
                                // The shared address is replaced here on the background thread and
                                // is later read through getAddress.
                                address = addresses.get(0);
                                if (address != null) {
                                    countryCode = address.getCountryCode();
                                    if (countryCode != null) {
                                        // An English locale keeps the lowering independent of the
                                        // device language, so "HU" always becomes "hu".
                                        countryCode = countryCode.toLowerCase(Locale.ENGLISH);
                                    }
                                }
                            }
                        } catch (IOException e) {
                        }
                    }

                    // A null fix, no match, no country code or an IOException all leave this null,
                    // so the location is still sent, just without a country.
                    return countryCode;
                }

                @Override
                protected void onPostExecute(String countryCode) {
                    if (countryCode != null) {
                        sendMyLocation(newLocation, countryCode);
                    } else {
                        sendMyLocation(newLocation);
                    }
                }
            }.execute(newLocation);

            // The outer listener gets the raw fix, possibly null, before the geocoding finishes.
            if (outerLocationListener != null) {
                outerLocationListener.onLocationChanged(newLocation);
            }
        }
    };

    /**
     * The priority and intervals take effect only if the static default request has not yet been
     * created by an earlier instance.
     */
    public ANGLLocationManager(Context appContext, int priority, long gpsInterval, long gpsFastestInterval) {
        this.appContext = appContext;
        this.priority = priority;
        this.gpsInterval = gpsInterval;
        this.gpsFastestInterval = gpsFastestInterval;

        createDefaultLocationRequest();
        createInitialLocationRequest();
    }

    private void createDefaultLocationRequest() {
        if (defaultLocationRequest == null) {
            defaultLocationRequest = LocationRequest.create();
            defaultLocationRequest.setPriority(priority);
            defaultLocationRequest.setInterval(gpsInterval);
            defaultLocationRequest.setFastestInterval(gpsFastestInterval);
        }
    }

    private void createInitialLocationRequest() {
        if (initialLocationRequest == null) {
            initialLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(INITIAL_REQUEST_INTERVAL_MILLIS)
                    .setFastestInterval(INITIAL_REQUEST_FASTEST_INTERVAL_MILLIS);
        }
    }

    /**
     * The client is built once with this instance's callbacks and reused afterwards; if it is
     * already connected, onConnected will not fire again, so success is reported directly to the
     * outer listener.
     */
    public void startManager() {
        if (locationApiClient == null) {
            locationApiClient = new GoogleApiClient.Builder(appContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(connectionCallback)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }
        if (!locationApiClient.isConnected() && !locationApiClient.isConnecting()) {
            locationApiClient.connect();
        } else if (locationApiClient.isConnected() && outerConnectionListener != null) {
            outerConnectionListener.onLocationConnected();
        }
    }

    public void setLocationListener(LocationListener locationListener) {
        this.outerLocationListener = locationListener;
    }

    /**
     * Expects a built and connected client; a null request is ignored.
     */
    public void setLocationRequestParams(LocationRequest locationRequest) {
        if (locationRequest != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, locationRequest, locationListener);
        }
    }

    public void setDefaultLocationRequestParams() {
        setLocationRequestParams(defaultLocationRequest);
        this.isInitialRequest = false;
    }

    public void setInitialLocationRequestParams() {
        setLocationRequestParams(initialLocationRequest);
        this.isInitialRequest = true;
    }

    /**
     * Switches to the fast request and keeps it active after later fixes until
     * unlockInitialRequest.
     */
    public void lockInitialRequest() {
        setInitialLocationRequestParams();
        this.isInitialRequestLocked = true;
    }

    public void unlockInitialRequest() {
        setDefaultLocationRequestParams();
        this.isInitialRequestLocked = false;
    }

    /**
     * With a limit of 5, failures while the counter is 0 to 4 each trigger a reconnect; the sixth
     * consecutive failure and any after it notify the outer listener instead.
     */
    private void retryConnection() {
        if (connectionRetryCounter < MAX_CONNECTION_RETRY) {
            System.err.println("Fused location try again!");
            connectionRetryCounter++;
            locationApiClient.connect();
        } else if (outerConnectionListener != null) {
            outerConnectionListener.onLocationConnectionFailed();
        }
    }

    /**
     * Does nothing while disconnected; otherwise it chooses the request in the same way as
     * onConnected, except that a lock always forces the fast request.
     */
    public void startRequestingUpdates() {
        if (isLocationConnected()) {
            if (isInitialRequestLocked) {
                isInitialRequest = true;
                LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, initialLocationRequest, locationListener);
            } else {
                // A cached fix is stored directly, so getLocation has a value before the first
                // update arrives.
                Location location = LocationServices.FusedLocationApi.getLastLocation(locationApiClient);
                if (location == null) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, initialLocationRequest, locationListener);
                    isInitialRequest = true;
                } else {
                    myLocation = location;
                    LocationServices.FusedLocationApi.requestLocationUpdates(locationApiClient, defaultLocationRequest, locationListener);
                    isInitialRequest = false;
                }
            }
        }
    }

    public void stopRequestingUpdates() {
        if (isLocationConnected()) {
            // Removes every request registered with the shared listener, whichever one is active.
            LocationServices.FusedLocationApi.removeLocationUpdates(locationApiClient, locationListener);
        }
    }

    public boolean isLocationConnected() {
        return locationApiClient != null && locationApiClient.isConnected();
    }

    public Location getLocation() {
        return myLocation;
    }

    public boolean isLocationAccurate() {
        return myLocation != null && myLocation.hasAccuracy() && myLocation.getAccuracy() < ACCURACY_RANGE_THRESHOLD;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Asks the system LocationManager only about the GPS provider, independently of the fused
     * client.
     */
    public static boolean isGPSEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isGPSEnabled() {
        return isGPSEnabled(appContext);
    }

    public OnANGLLocationManagerConnectionListener getOuterConnectionListener() {
        return outerConnectionListener;
    }

    public void setOuterConnectionListener(OnANGLLocationManagerConnectionListener outerConnectionListener) {
        this.outerConnectionListener = outerConnectionListener;
    }

    /**
     * Builds a backend location request from the coordinates and sends it with no completion
     * callback.
     */
    private void sendMyLocation(Location newLocation) {
        hu.dalvotra.android.lire.backend.dao.request.LocationRequest request = new hu.dalvotra.android.lire.backend.dao.request.LocationRequest();
        request.latitude = newLocation.getLatitude();
        request.longitude = newLocation.getLongitude();
        UserUtil.sendMyLocation(request, null);
    }

    /**
     * Same as the other overload, but also passes the lower-case country code taken from
     * geocoding.
     */
    private void sendMyLocation(Location newLocation, String countryCode) {
        hu.dalvotra.android.lire.backend.dao.request.LocationRequest request = new hu.dalvotra.android.lire.backend.dao.request.LocationRequest();
        request.latitude = newLocation.getLatitude();
        request.longitude = newLocation.getLongitude();
        UserUtil.sendMyLocation(request, countryCode, null);
    }
}
