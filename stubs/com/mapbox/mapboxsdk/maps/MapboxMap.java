// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): camera, listeners, style
// layers, sources and images, and a hit test over GeoJSON points.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapboxMap {

    private static final String TAG = "MapboxMap";
    private static final float DEFAULT_HIT_RADIUS_DP = 20f;

    private final MapView view;
    private final Projection projection;
    private final MyLocationViewSettings myLocationViewSettings = new MyLocationViewSettings();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Source> sources = new HashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private boolean myLocationEnabled;

    MapboxMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public MyLocationViewSettings getMyLocationViewSettings() {
        return myLocationViewSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public Projection getProjection() {
        return projection;
    }

    // Called by MapView for a tap at a view pixel.
    void onTap(PointF point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    // Point features of the named layers' GeoJSON sources (all layers if none are named) that pass
    // the layer filter and lie within the layer's circle-radius (else 20 dp) of the pixel; nearest first.
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        // Unlike the real SDK, which tests drawn geometry of any source, this never returns
        // features from non-GeoJSON sources or non-point geometries.
        float density = view.getResources().getDisplayMetrics().density;
        List<String> ids = (layerIds == null || layerIds.length == 0)
                ? new ArrayList<>(layers.keySet()) : Arrays.asList(layerIds);
        Map<Feature, Double> hits = new LinkedHashMap<>();
        for (String id : ids) {
            Layer layer = layers.get(id);
            Source source = (layer == null) ? null : sources.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            PropertyValue<?> radius = layer.getProperty("circle-radius");
            double hitRadius = density * (((radius != null) && (radius.value instanceof Number))
                    ? ((Number) radius.value).doubleValue() : DEFAULT_HIT_RADIUS_DP);
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                if (feature.getGeometry() instanceof Point) {
                    Position position = ((Point) feature.getGeometry()).getCoordinates();
                    PointF pixel = projection.toScreenLocation(new LatLng(position.getLatitude(), position.getLongitude()));
                    double distance = Math.hypot(pixel.x - point.x, pixel.y - point.y);
                    if (distance <= hitRadius) {
                        hits.merge(feature, distance, Math::min);
                    }
                }
            }
        }
        List<Feature> result = new ArrayList<>(hits.keySet());
        result.sort(Comparator.comparing(hits::get));
        return result;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    // A second layer with an id already on the map is logged and not added (the real SDK throws).
    public void addLayer(Layer layer) {
        if (layers.putIfAbsent(layer.getId(), layer) != null) {
            Log.e(TAG, "Layer " + layer.getId() + " already exists; not added");
        }
    }

    public Layer getLayer(String layerId) {
        return layers.get(layerId);
    }

    /**
     * Only layers added through addLayer are listed; the real SDK also lists every layer of the
     * loaded style.
     */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers.values());
    }

    public Layer removeLayer(String layerId) {
        return layers.remove(layerId);
    }

    // A second source with an id already on the map is logged and not added (the real SDK throws).
    public void addSource(Source source) {
        if (sources.putIfAbsent(source.getId(), source) != null) {
            Log.e(TAG, "Source " + source.getId() + " already exists; not added");
        }
    }

    public Source getSource(String sourceId) {
        return sources.get(sourceId);
    }

    public Source removeSource(String sourceId) {
        return sources.remove(sourceId);
    }

    /**
     * A fixed URL is returned whatever style is in use; the real SDK reports the style actually
     * loaded.
     */
    public String getStyleUrl() {
        return "mapbox://styles/mapbox/streets-v10";
    }
}
