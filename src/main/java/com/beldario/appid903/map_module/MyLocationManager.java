/*
 * Supplies the device's last known location, preferring the Google Play services fused provider
 * and falling back to the platform LocationManager, and can start or stop periodic platform
 * location updates. The constructor builds the API client and starts connecting at once.
 * getLocation asks the fused provider only after Play services report success and that connection
 * is up; otherwise it reads the GPS, network and passive providers in that order. onConnected
 * starts periodic updates only if mUpdatesRequested is true by then, and stopPeriodicUpdates
 * removes the listener that startPeriodicUpdates created.
 */
package com.beldario.appid903.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.beldario.appid903.R;

public class MyLocationManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Connected asynchronously from the constructor; results arrive through onConnected or
     * onConnectionFailed on this object.
     */
    protected GoogleApiClient googleApiClient;
    LocationManager locationManager;
    /**
     * Read in onConnected: when true before the client finishes connecting, periodic updates start
     * automatically; it starts out false.
     */
    boolean mUpdatesRequested = false;
    /**
     * Created lazily by startPeriodicUpdates and then reused, so repeated starts register the same
     * object and stopPeriodicUpdates can remove it.
     */
    private LocationListener locationListener;
    final String LOG_TAG = "MyLocationManager";
    private Context context;

    public MyLocationManager(Context context, String className) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns immediately and the client is not usable until onConnected runs, which
        // is why getLocation checks isConnected before using it.
        googleApiClient.connect();
    }

    /**
     * Ends the connection opened by the constructor; afterwards isConnected is false, so
     * getLocation goes straight to the platform providers.
     */
    public void disconnectClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }



    /**
     * Returns a cached fix without waiting for a new one, or null. Example: Play services
     * connected but getLastLocation returns null, so the platform providers are tried; GPS is
     * enabled and returns a fix, so that fix is kept and the network and passive lookups are
     * skipped because location is no longer null.
     */
    public Location getLocation() {
        Location location = null;

        // getLastLocation is reached only when Play services report success and the client has
        // finished connecting.
        if (servicesConnected() && googleApiClient.isConnected()) {
            Log.d(LOG_TAG, "servicesConnected()");
            if (isGPSPermissionHave()) {
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    return location;
                }
            }
        }

        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

            // With all three providers disabled there is nothing to read, so null is returned
            // early.
            if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) {
                // no provider is enabled
                Log.d(LOG_TAG, "!isGPSEnabled && !isNetworkEnabled");
                return null;
            } else {
                if (isGPSEnabled) {
                    Log.d(LOG_TAG, "GPS Enabled");
                    if (locationManager != null && isGPSPermissionHave()) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }

                if (isNetworkEnabled) {
                    Log.d(LOG_TAG, "Network Enabled");
                    // Network is consulted only when GPS gave no fix, because location is still
                    // null here.
                    if (location == null && locationManager != null && isGPSPermissionHave()) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                // Passive is the last resort, tried only when both earlier lookups left location
                // null.
                if (isPassiveEnabled && location == null) {
                    Log.d(LOG_TAG, "Passive Enabled");
                    if (locationManager != null && isGPSPermissionHave()) {
                        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            }
        }

        // Null when no provider had a cached fix or when the two location permissions were not
        // both granted.
        return location;
    }

    /**
     * Asks Play services whether they are usable on this device; any result other than SUCCESS
     * counts as unavailable and is only logged.
     */
    private boolean servicesConnected() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("LocationSample", context.getString(R.string.play_services_available));
            return true;
        } else {
            Log.d("LocationSample", context.getString(R.string.play_services_unavailable));
            return false;
        }
    }


    /**
     * Runs once the client connects; periodic updates start here only if they were requested
     * before the connection finished.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(LOG_TAG, "onConnected");
        if (mUpdatesRequested) {
            startPeriodicUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "onConnectionFailed");
    }

    /**
     * Registers the listener with the platform providers, not the fused API, for updates at most
     * every 3000 ms and with no minimum distance; network and GPS are each registered only when
     * enabled and both location permissions are granted.
     */
    @SuppressWarnings("MissingPermission")
    public void startPeriodicUpdates() {
        Log.d(LOG_TAG, "startPeriodicUpdates");
        if (locationListener == null) {
            locationListener = new MyLocationListener();
        }

        if (locationManager != null) {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isNetworkEnabled && isGPSPermissionHave()) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        3000, // min time
                        0, // min distance
                        locationListener);
            }

            if (isGPSEnabled && isGPSPermissionHave()) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        3000, // min time
                        0, // min distance
                        locationListener);
            }
        }

    }

    /**
     * True only when both fine and coarse location permissions are granted; every provider read
     * and update registration in this class is gated on it.
     */
    private boolean isGPSPermissionHave() {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    public void stopPeriodicUpdates() {
        Log.d(LOG_TAG, "stopPeriodicUpdates");
        // Skipped when no listener exists, that is when startPeriodicUpdates never ran.
        if (locationListener != null && isGPSPermissionHave()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Receives the platform updates registered in startPeriodicUpdates; new fixes are only logged
     * and are not stored in this class.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(LOG_TAG, "onLocationChanged= " + location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
