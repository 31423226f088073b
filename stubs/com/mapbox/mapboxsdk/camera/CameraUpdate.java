// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a camera change to apply.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap map);
}
