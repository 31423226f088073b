// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a circle layer.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public CircleLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
