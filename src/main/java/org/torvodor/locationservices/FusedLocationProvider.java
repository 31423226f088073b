package org.torvodor.locationservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationListener;

/**
 * Location fixes from every enabled provider of the platform's LocationManager, handed to one
 * listener on the main thread. Connect only with the location permission granted.
 */
public class FusedLocationProvider {

    static final long INTERVAL_MS = 5000;

    LocationListener listener;
    LocationManager locationManager;
    boolean connected = false;
    Location lastLocation;

    android.location.LocationListener platformListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            listener.onLocationChanged(location);
        }
    };

    public FusedLocationProvider(Activity activity, LocationListener listener) {
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void connect() {
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, platformListener, Looper.getMainLooper());
        }
        connected = true;
    }

    public void disconnect() {
        locationManager.removeUpdates(platformListener);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The last fix received since connecting, else the newest last known location of the enabled
     * providers, or null.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location known = locationManager.getLastKnownLocation(provider);
            if ((known != null) && ((newest == null) || (known.getTime() > newest.getTime()))) {
                newest = known;
            }
        }
        return newest;
    }
}
