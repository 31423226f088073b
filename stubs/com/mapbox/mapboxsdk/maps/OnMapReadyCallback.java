// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): map-ready callback.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
