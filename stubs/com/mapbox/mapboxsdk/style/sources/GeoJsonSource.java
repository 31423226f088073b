// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a GeoJSON source read once
// from its URL; an unreadable or invalid document leaves it empty.
package com.mapbox.mapboxsdk.style.sources;

import android.util.Log;

import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.FeatureCollection;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, URL url, GeoJsonOptions options) {
        super(id);
        try (InputStream in = url.openStream()) {
            List<Feature> parsed = FeatureCollection.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getFeatures();
            if (parsed != null) {
                features = parsed;
            }
        } catch (Exception e) {
            Log.e("GeoJsonSource", "Cannot load " + url + ": " + e);
        }
    }

    // Features passing the filter (all of them for a null filter), in document order.
    public List<Feature> querySourceFeatures(Filter.Statement filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if ((filter == null) || filter.matches(feature.getProperties())) {
                result.add(feature);
            }
        }
        return result;
    }
}
