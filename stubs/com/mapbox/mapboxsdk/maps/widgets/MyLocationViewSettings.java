// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): location dot tint colours.
package com.mapbox.mapboxsdk.maps.widgets;

public class MyLocationViewSettings {

    private int foregroundTintColor;
    private int accuracyTintColor;

    public void setForegroundTintColor(int color) {
        foregroundTintColor = color;
    }

    public void setAccuracyTintColor(int color) {
        accuracyTintColor = color;
    }
}
