package org.torvodor.locationservices;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class LocationPermissions {

    public boolean permissionsGranted(Activity activity) {
        return activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with this request code. No
     * rationale is shown first, so the last flag is not used.
     */
    public void askForLocationPermission(Activity activity, int requestCode, boolean unused) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }
}
