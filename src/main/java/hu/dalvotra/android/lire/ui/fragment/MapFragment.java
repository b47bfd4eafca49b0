/*
 * Shows broadcasts as points on a map and chooses the map's first camera position. onCreate builds
 * a location client and the point providers. Provider changes go to addPoi or removePoi, and
 * streams-count updates either apply a location passed in the activity's intent or schedule a
 * delayed zoom. When the location client connects, the last known fix feeds zoom(). Periodic fixes
 * then keep myLocation current and reach the map's my-location layer through a custom
 * LocationSource. hasZoomed limits the first camera move to once per resume, and onPause stores
 * the camera in the static lastPosition so onResume can restore it.
 */
package hu.dalvotra.android.lire.ui.fragment;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import hu.dalvotra.android.lire.ui.activity.MapActivity;
import hu.dalvotra.android.lire.ui.adapter.BroadcastsPoiProvider;
import hu.dalvotra.android.lire.ui.core.map.LireBaseMapFragment;
import hu.dalvotra.android.lire.ui.core.map.LirePoi;
import hu.dalvotra.android.lire.ui.core.map.LirePoiBroadcast;
import hu.dalvotra.android.lire.ui.core.map.LirePoiProviders;
import hu.dalvotra.android.lire.ui.core.map.OnPoiChangedListener;
import hu.dalvotra.android.lire.ui.core.map.StreamsCount;

/**
 * Listens to the location client's connection events; only onConnected acts, while the failure and
 * suspension callbacks do nothing.
 */
public class MapFragment extends LireBaseMapFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Notified after the first camera move of a cycle, whether that move came from the intent
     * location, a restored position or zoom().
     */
    public interface OnCameraInitialMovementFinishedListener {
        public void onCameraInitialMovementFinished();
    }

    /**
     * Distance in meters, as returned by Location.distanceTo, above which zoom() fits both the
     * user and the closest broadcast into view; at or below it the camera centers on the user at
     * zoom level 18.
     */
    private static final int MIN_DISTANCE_FOR_MAKE_BOUND_ZOOM = 1000;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Camera target zoom() uses when no device location is known.
     */
    private static final LatLng OFFICE_LOCATION = new LatLng(47.503098, 19.061705);
    /**
     * Zoom level used for the intent location, for the user's location when no broadcast is found,
     * and for the fallback target.
     */
    private static final float FIVE_KILOMETERS_ZOOM_ON_OFFICE = 11.72f;

    /**
     * Milliseconds zoomRunnable waits after a streams-count change, so more broadcasts can arrive
     * before the camera moves.
     */
    private static final int ZOOM_DELAYTIME = 1500;

    private LocationRequest mLocationRequest;
    /**
     * Set by the map while its my-location layer is active and null otherwise; while null, fixes
     * are only stored in myLocation.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;

    /**
     * Static, so the saved camera outlives this fragment instance; cleared once onResume applies
     * it.
     */
    private static CameraUpdate lastPosition;
    /**
     * True once the first camera move of the current resume has been made. The streams-count
     * listener, onResume and onConnected check it, and onPause resets it.
     */
    private boolean hasZoomed = false;

    private BroadcastsPoiProvider.OnStreamsCountChangeListener outerStreamCountChangeListener;
    private OnCameraInitialMovementFinishedListener cameraInitialMovementFinishedListener;

    /**
     * Read from the activity's intent in onCreate; null when none was passed or once it has been
     * applied.
     */
    private LatLng initialZoomLocation;

    /**
     * Mirrors provider changes onto the map: a released point is added and a disappeared one
     * removed.
     */
    private OnPoiChangedListener poiChangedListener = new OnPoiChangedListener() {
        @Override
        public void onPOIReleased(LirePoi<?> poi) {
            addPoi(poi);
        }

        @Override
        public void onPOIDisappeared(LirePoi<?> poi) {
            removePoi(poi);
        }
    };

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * fragment.
     */
    private Handler zoomHandler = new Handler();

    private Runnable zoomRunnable = new Runnable() {
        @Override
        public void run() {
            zoom();
        }
    };

    /**
     * Forwards each count to the outer listener first, then decides whether and how the camera
     * should move.
     */
    private BroadcastsPoiProvider.OnStreamsCountChangeListener streamCountChangeListener = new BroadcastsPoiProvider.OnStreamsCountChangeListener() {
        @Override
        public void onStreamsCountChange(StreamsCount streamsCount) {
            if (outerStreamCountChangeListener != null) {
                outerStreamCountChangeListener.onStreamsCountChange(streamsCount);
            }
            // The intent location wins over the automatic zoom, so no delayed zoom is posted
            // while it is pending.
            if (initialZoomLocation != null) {
                zoomToInitialLocation();
            } else if (!hasZoomed) {
                // Each count change before the first zoom replaces the pending delayed zoom.
                // Once one runs, hasZoomed stops further posts.
                // wait some time for download broadcast items
                zoomHandler.removeCallbacks(zoomRunnable);
                zoomHandler.postDelayed(zoomRunnable, ZOOM_DELAYTIME);
            }
        }
    };

    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // A zero-size view is returned instead of null, so the map uses it as the whole info
            // window and tapping a marker shows nothing visible.
            LinearLayout toReturn = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            toReturn.setLayoutParams(params);
            return toReturn;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Not reached while getInfoWindow returns a view.
            return null;
        }
    };
    /**
     * Latest fix, set from the last known location on connect and from every update; null while
     * none is available.
     */
    private Location myLocation;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Read before the providers start, so the first streams-count change and onResume already
        // see it.
        initialZoomLocation = getActivity().getIntent().getParcelableExtra(MapActivity.INITIAL_LOCATION);

        // The listeners are attached here, before onResume starts the providers.
        poiProviders = new LirePoiProviders(getActivity());
        poiProviders.setOnPoiChangedListener(poiChangedListener);
        poiProviders.setOnStreamsCountChangeListener(streamCountChangeListener);
    }

    /**
     * Moves the camera to the intent location once, marks the first move as made and clears the
     * location, so the delayed zoom and onConnected's zoom are skipped afterwards. It can be
     * requested more than once before the map is ready, from onResume and from streams-count
     * changes.
     */
    private void zoomToInitialLocation() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // An earlier callback of this kind has already applied it.
                if (initialZoomLocation == null) {
                    return;
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialZoomLocation, FIVE_KILOMETERS_ZOOM_ON_OFFICE));
                hasZoomed = true;
                initialZoomLocation = null;

                if (cameraInitialMovementFinishedListener != null) {
                    cameraInitialMovementFinishedListener.onCameraInitialMovementFinished();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = super.onCreateView(inflater, container, savedInstanceState);

        // Settings are applied once the map exists; the compass and the built-in my-location
        // button are hidden.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setInfoWindowAdapter(infoWindowAdapter);

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                // Zoom buttons are shown only on devices without multitouch, where pinch zoom is
                // not possible.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                } else {
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                }
            }
        });

        return toReturn;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connecting is asynchronous; onConnected follows, or else onConnectionFailed, which does
        // nothing.
        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();

        poiProviders.startProviders();

        // Order of preference: a pending intent location, then the camera saved by onPause.
        // Otherwise the camera is left to onConnected or to the delayed zoom.
        if (initialZoomLocation != null) {
            zoomToInitialLocation();
        } else if (lastPosition != null && !hasZoomed) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.moveCamera(lastPosition);
                    // Cleared so a later resume does not replay the same position.
                    lastPosition = null;
                    if (cameraInitialMovementFinishedListener != null) {
                        cameraInitialMovementFinishedListener.onCameraInitialMovementFinished();
                    }
                    hasZoomed = true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        poiProviders.stopProviders();
        // A pending delayed zoom must not fire while the fragment is paused.
        zoomHandler.removeCallbacks(zoomRunnable);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The camera is read when the map callback runs, which can be after onPause has
                // returned.
                lastPosition = CameraUpdateFactory.newCameraPosition(googleMap.getCameraPosition());
            }
        });
        // Lets the next resume make its first camera move again.
        hasZoomed = false;

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Updates are removed only while connected, since they were requested in onConnected. A
        // client still connecting is disconnected too, so onConnected doesn't come while stopped.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        // Providers are shut down for good here; onPause has already stopped them.
        poiProviders.shutdown();
        super.onDestroy();
    }

    public void refreshNow() {
        // Asks every provider to refresh at once.
        poiProviders.refreshAllProvider();
    }

    public LirePoi<?> getPoiByMarker(Marker marker) {
        // Looks up the point a map marker stands for in the point container.
        return poiContainer.getPoiByMarker(marker);
    }

    /**
     * Chooses the first camera move from what is known when the map is ready. With a location and
     * a closest broadcast, it frames both or centers closely on the user. With only a location, it
     * centers on the user, and with none it centers on OFFICE_LOCATION. hasZoomed is set first, so
     * later count changes post no more delayed zooms.
     */
    private void zoom() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                hasZoomed = true;
                LirePoiBroadcast closestBroadcast;
                if (myLocation != null && (closestBroadcast = poiContainer.getClosestBroadcast(myLocation)) != null) {
                    Location poiLocation = new Location("LireMap");
                    poiLocation.setLatitude(closestBroadcast.data.latitude);
                    poiLocation.setLongitude(closestBroadcast.data.longitude);

                    LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

                    if (myLocation.distanceTo(poiLocation) > MIN_DISTANCE_FOR_MAKE_BOUND_ZOOM) {
                        LatLng poiLatLng = closestBroadcast.getPosition();
                        LatLngBounds.Builder builder = LatLngBounds.builder();

                        // The bounds keep the user at their center, with a margin beyond the
                        // broadcast. Example: user latitude 47.50 and broadcast latitude 47.40
                        // give a difference of 0.10 and a margin of 0.02, so the mirrored edge is
                        // 47.62 and the broadcast edge 47.38, whose midpoint is 47.50 again.
                        // Longitude is handled the same way.
                        double latitudeDifference = Math.abs(myLatLng.latitude - poiLatLng.latitude);
                        double latitude20Percent = latitudeDifference * 0.20;
                        double longitudeDifference = Math.abs(myLatLng.longitude - poiLatLng.longitude);
                        double longitude20Percent = longitudeDifference * 0.20;

                        double mirroredLatitude;
                        double mirroredLongitude;
                        double poiPercentCorrectedLatitude;
                        double poiPercentCorrectedLongitude;

                        if (myLatLng.latitude > poiLatLng.latitude) {
                            mirroredLatitude = myLatLng.latitude + latitudeDifference + latitude20Percent;
                            poiPercentCorrectedLatitude = poiLatLng.latitude - latitude20Percent;
                        } else {
                            mirroredLatitude = myLatLng.latitude - latitudeDifference - latitude20Percent;
                            poiPercentCorrectedLatitude = poiLatLng.latitude + latitude20Percent;
                        }

                        if (myLatLng.longitude > poiLatLng.longitude) {
                            mirroredLongitude = myLatLng.longitude + longitudeDifference + longitude20Percent;
                            poiPercentCorrectedLongitude = poiLatLng.longitude - longitude20Percent;
                        } else {
                            mirroredLongitude = myLatLng.longitude - longitudeDifference - longitude20Percent;
                            poiPercentCorrectedLongitude = poiLatLng.longitude + longitude20Percent;
                        }

                        LatLng mirroredLatLng = new LatLng(mirroredLatitude, mirroredLongitude);
                        LatLng poiCorrectedLatLng = new LatLng(poiPercentCorrectedLatitude, poiPercentCorrectedLongitude);
                        LatLngBounds bounds = builder.include(poiCorrectedLatLng).include(mirroredLatLng).build();
                        // Padding is 0 because the 20% margins already keep the broadcast off the
                        // edge of the view.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    } else {
                        // Within 1000 m a fixed close zoom of 18 on the user is used instead of
                        // bounds.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 18));
                    }
                } else if (myLocation != null) {
                    LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, FIVE_KILOMETERS_ZOOM_ON_OFFICE));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(OFFICE_LOCATION, FIVE_KILOMETERS_ZOOM_ON_OFFICE));
                }

                // Reached in every branch, so the listener hears of each first move made by
                // zoom().
                if (cameraInitialMovementFinishedListener != null) {
                    cameraInitialMovementFinishedListener.onCameraInitialMovementFinished();
                }
            }
        });
    }

    public void setOnStreamCountsChangeListener(BroadcastsPoiProvider.OnStreamsCountChangeListener streamsCountChangeListener) {
        // Only one listener is kept; a later call replaces it, and null stops forwarding.
        this.outerStreamCountChangeListener = streamsCountChangeListener;
    }

    public void setOnCameraInitialMovementFinishedListener(OnCameraInitialMovementFinishedListener cameraInitialMovementFinishedListener) {
        // Only one listener is kept; a later call replaces it.
        this.cameraInitialMovementFinishedListener = cameraInitialMovementFinishedListener;
    }

    /**
     * Each fix goes to the map's my-location layer when it is active and becomes myLocation for
     * the next zoom().
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationChangedListener != null) {
                locationChangedListener.onLocationChanged(location);
            }
            myLocation = location;
        }
    };

    /**
     * The map calls activate when its my-location layer starts and deactivate when it stops. Only
     * the callback is kept here, and fixes reach it through locationListener.
     */
    private LocationSource locationSource = new LocationSource() {
        @Override
        public void deactivate() {
            locationChangedListener = null;
        }

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            locationChangedListener = onLocationChangedListener;
        }
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /* Not used */
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Can be null when no fix is known yet; zoom() then centers on OFFICE_LOCATION.
        Location location = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        myLocation = location;

        // The first zoom uses the last known location, without waiting for a fresh fix from the
        // update request below. A pending intent location wins over it.
        if (!hasZoomed && initialZoomLocation == null){
            zoom();
        }

        // Requests high-accuracy fixes every 10 * 1000 ms, that is 10 seconds, until onStop
        // removes them.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10 * 1000);

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);

        // Replaces the map's own location provider, so its my-location layer shows the fused fixes
        // that locationListener forwards.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setLocationSource(locationSource);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        /* Not used */
    }
}
