// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): Web Mercator projection with
// 512-px tiles scaled by display density, camera target at the centre of the view.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {

    private static final double MAX_LATITUDE = 85.05113;

    private final MapboxMap map;
    private final View view;

    Projection(MapboxMap map, View view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double x = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
        return new PointF((float) (x + view.getWidth() / 2.0), (float) (y + view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double x = mercatorX(camera.target.getLongitude()) + (point.x - view.getWidth() / 2.0) / size;
        double y = mercatorY(camera.target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    // Bounds of the view's corners; latitude is clamped to the Mercator limit, longitude to ±180.
    public VisibleRegion getVisibleRegion() {
        LatLng topLeft = fromScreenLocation(new PointF(0, 0));
        LatLng bottomRight = fromScreenLocation(new PointF(view.getWidth(), view.getHeight()));
        return new VisibleRegion(LatLngBounds.from(
                clamp(topLeft.getLatitude(), MAX_LATITUDE),
                clamp(bottomRight.getLongitude(), 180),
                clamp(bottomRight.getLatitude(), MAX_LATITUDE),
                clamp(topLeft.getLongitude(), 180)));
    }

    private double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    // Position across the world, 0 at the west edge to 1 at the east edge.
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    // Position down the world, 0 at the north edge to 1 at the south edge.
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(clamp(latitude, MAX_LATITUDE)));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
